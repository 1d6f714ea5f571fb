package com.zalviria.synapserm.helper;

import java.util.LinkedList;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

/**
 * Character diff of two texts for the compare views, handed on to the diff-match-patch library.
 */
public class StringDifferenceHelper {

	/**
	 * What a diff part does: removed from the left text, added in the right one, or kept.
	 */
	public enum Operation {
		DELETE, INSERT, EQUAL
	}

	/**
	 * One part of a diff: its operation and its text.
	 */
	public static class Diff {

		public Operation operation;
		public String text;

		public Diff(Operation operation, String text) {
			this.operation = operation;
			this.text = text;
		}

		public Operation getOperation() {
			return operation;
		}

		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return "Diff(" + operation + ",\"" + text + "\")";
		}
	}

	private final DiffMatchPatch diffMatchPatch = new DiffMatchPatch();

	/**
	 * The parts that turn text1 into text2, in order.
	 */
	public LinkedList<Diff> diff_main(String text1, String text2) {
		return fromLibrary(diffMatchPatch.diffMain(text1, text2));
	}

	/**
	 * Rewrites the diffs in place so that small equal runs between edits merge into the edits,
	 * giving word-sized changes a reader can follow.
	 */
	public void diff_cleanupSemantic(LinkedList<Diff> diffs) {
		LinkedList<DiffMatchPatch.Diff> libraryDiffs = new LinkedList<DiffMatchPatch.Diff>();
		for (Diff diff : diffs) {
			libraryDiffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.valueOf(diff.operation.name()), diff.text));
		}
		diffMatchPatch.diffCleanupSemantic(libraryDiffs);
		diffs.clear();
		diffs.addAll(fromLibrary(libraryDiffs));
	}

	private static LinkedList<Diff> fromLibrary(LinkedList<DiffMatchPatch.Diff> libraryDiffs) {
		LinkedList<Diff> diffs = new LinkedList<Diff>();
		for (DiffMatchPatch.Diff diff : libraryDiffs) {
			diffs.add(new Diff(Operation.valueOf(diff.operation.name()), diff.text));
		}
		return diffs;
	}
}
