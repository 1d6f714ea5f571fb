/*
 * Exposes the "synapseTree" REST endpoints, which take tree items (nodes, branches, leaves) as
 * JSON and return rendered HTML fragments. Each endpoint passes its item to deliver (or
 * deliverReorder) as a TreeEvent. That method picks the EventReceiver registered in
 * TreeEventSubscriberLog for the item's category, stores the request's context path on it and
 * calls the matching handler. The endpoint then renders the returned item with TreeHelper
 * according to its runtime type and the tree type ("branch-n-leaves" or "grouped-leaves"), and
 * wraps the result under "responseHtml". A TreeInvalidDataException becomes a 500 carrying its
 * message, other exceptions become a 500 with localized generic text, and a JSONException is only
 * logged.
 */
package com.zalviria.synapse.core.tree;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.util.CommonConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("synapseTree")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class SynapseTreeREST {

	// Each catch block logs the full stack trace at debug level and only the message at error
	// level.
	private final Logger log = Logger.getLogger(SynapseTreeREST.class);

	// Source of the registered receivers; when it is null, deliver, deliverReorder and the paging
	// lookups find no receiver.
	private final TreeEventSubscriberLog subscriberLog;

	private final I18nHelper i18nHelper;

	// Both collaborators come in through the constructor and are never reassigned.
	public SynapseTreeREST(TreeEventSubscriberLog subscriberLog, I18nHelper i18nHelper) {
		this.subscriberLog = subscriberLog;
		this.i18nHelper = i18nHelper;
	}

	// Delivers ADD_LEAF once per leaf and collects the failures, so one bad leaf does not stop the
	// others from being added. If any leaf was added, it then re-reads all leaves of the first
	// leaf's parent and renders each one, so the HTML lists the parent's whole leaf set, not just
	// the new leaves. A null or empty list yields a 200 with an empty responseHtml.
	@POST
	@Path("addLeaves")
	public Response addLeaves(List<TreeLeaf> leaves, @Context HttpServletRequest request) {
		log.debug("Adding leaves:" + leaves);
		JSONObject output = new JSONObject();
		// Collects one message per failed leaf, so all failures can be reported together after the
		// loop.
		TreeInvalidDataException multiExceptions = new TreeInvalidDataException();
		Collection<TreeLeaf> newLeaves = new ArrayList<TreeLeaf>();
		String html = "";
		try {
			if ((leaves != null) && (leaves.size() > 0)) {
				boolean errorOccured = false;
				for (TreeLeaf leaf : leaves) {
					try {
						TreeLeaf newLeaf = (TreeLeaf) deliver(TreeEvent.ADD_LEAF, leaf, null, request.getContextPath());
						// A null result (for example, no receiver for the category) is skipped
						// without error.
						if (newLeaf != null) {
							newLeaves.add(newLeaf);
						}
					} catch (TreeInvalidDataException e) {
						errorOccured = true;
						multiExceptions.addMessage(e.getMessage());
					}
				}
				// Thrown only after every leaf was tried. With three leaves where the second
				// fails, the first and third are still added and the response is a 500 with the
				// second leaf's message.
				if (errorOccured) {
					throw multiExceptions;
				}
				// Parent information is read from leaves.get(0) only, which assumes all submitted
				// leaves share one parent.
				if (newLeaves.size() > 0) {
					// create card html
					TreeLeaf leaf = leaves.get(0);
					// The parent's item type decides whether the parent's leaves are re-read as a
					// node ("node" or "root", case-insensitive) or as a branch. Any other or blank
					// type leaves html empty.
					String parentItemType = "";
					TreeItem parentItem = leaf.getParentNode();
					if (parentItem != null) {
						parentItemType = parentItem.getItemType();
					}
					if (StringUtils.isNotBlank(parentItemType)) {
						if (parentItemType.equalsIgnoreCase("node")
								|| parentItemType.equalsIgnoreCase("root")) {
							// Builds a TreeNode for the parent so REFRESH_LEAVES can load its
							// leaves. key1 and key2 come from the parent item, but key3 is taken
							// from the leaf.
							TreeNode parentNode = TreeBuilder.createNode(leaf.getTreeName(), leaf.getTreeType(),
									leaf.getCategory(), leaf.getParentNode().getKey1(), leaf.getParentNode().getName(),
									null);
							parentNode.setKey1(leaf.getParentNode().getKey1());
							parentNode.setKey2(leaf.getParentNode().getKey2());
							parentNode.setKey3(leaf.getKey3());
							// The parent sits one level above the leaf, so leaf level "3" gives
							// parent level "2". A non-numeric level throws NumberFormatException,
							// which ends in the generic error response.
							int nodeLevel = Integer.valueOf(leaf.getNodeLevel()).intValue();
							nodeLevel--;
							parentNode.setNodeLevel(String.valueOf(nodeLevel));
							parentNode.setMode(leaf.getMode());
							TreeItem node = deliver(TreeEvent.REFRESH_LEAVES, parentNode, null,
									request.getContextPath());
							if (node instanceof TreeNode) {
								((TreeNode) node).setNodeExpanded(true);
								// newLeaves is replaced by the receiver's full leaf list, which is
								// what gets rendered.
								newLeaves = ((TreeNode) node).getLeaves();
								if (newLeaves != null) {
									for (Iterator<TreeLeaf> iterator = newLeaves.iterator(); iterator.hasNext();) {
										TreeLeaf newLeaf = iterator.next();
										html = html + TreeHelper.getTreeLeafOnlyCardHtml(newLeaf);
									}
								}
							}
						} else if (parentItemType.equalsIgnoreCase("branch")) {
							// For a branch parent, the parent's id is passed where the node case
							// passes key1, and the name is empty. All three keys come from the
							// parent item.
							TreeBranch treeBranch = TreeBuilder.createBranch(leaf.getTreeName(), leaf.getTreeType(),
									leaf.getCategory(), parentItem.getId(), "", null);
							treeBranch.setKey1(parentItem.getKey1());
							treeBranch.setKey2(parentItem.getKey2());
							treeBranch.setKey3(parentItem.getKey3());
							// Same level derivation as the node case: one less than the leaf's
							// level.
							int nodeLevel = Integer.valueOf(leaf.getNodeLevel()).intValue();
							nodeLevel--;
							treeBranch.setNodeLevel(String.valueOf(nodeLevel));
							treeBranch.setMode(leaf.getMode());
							TreeItem branch = deliver(TreeEvent.REFRESH_LEAVES, treeBranch, null,
									request.getContextPath());
							if (branch instanceof TreeBranch) {
								((TreeBranch) branch).setNodeExpanded(true);
								newLeaves = ((TreeBranch) branch).getLeaves();
								if (newLeaves != null) {
									for (Iterator<TreeLeaf> iterator = newLeaves.iterator(); iterator.hasNext();) {
										TreeLeaf newLeaf = iterator.next();
										html = html + TreeHelper.getTreeLeafOnlyCardHtml(newLeaf);
									}
								}
							}
						}

					}
				}
			}
			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			// Joins the collected messages with "<br>" for display. For messages ["A", "B"], the
			// body is "A<br>B", plus "<br>" and the caught exception's own message when that is
			// not blank. An exception thrown by the refresh step itself, with nothing collected,
			// returns just its own message.
			String allErrorMessages = "";
			if ((multiExceptions != null) && (multiExceptions.getMessages().size() > 0)) {
				allErrorMessages = multiExceptions.getMessages().get(0);
				for (int index = 1; index < multiExceptions.getMessages().size(); index++) {
					allErrorMessages = allErrorMessages + "<br>" + multiExceptions.getMessages().get(index);
				}
				if (StringUtils.isNotBlank(e.getMessage())) {
					allErrorMessages = allErrorMessages + "<br>" + e.getMessage();
				}
			} else {
				allErrorMessages = e.getMessage();
			}
			return Response.serverError().entity(allErrorMessages).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			// Any other failure, including a missing receiver or a bad cast, returns the localized
			// generic error text instead of the exception message.
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers ADD_NODE and returns the card HTML for the node the receiver returns.
	@POST
	@Path("addTreeNode")
	public Response addTreeNode(TreeNode treeNode, @Context HttpServletRequest request) {
		log.debug("Adding node:" + treeNode.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedNode = deliver(TreeEvent.ADD_NODE, treeNode, null, request.getContextPath());
			String html = "";
			html = TreeHelper.getTreeNodeOnlyCardHtml((TreeNode) returnedNode);
			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers EXPAND_NODE and renders only the node's child items, not its own card. A result
	// that is not a TreeNode gives an empty responseHtml.
	@POST
	@Path("expandNode")
	public Response expandNode(TreeNode treeNode, @Context HttpServletRequest request) {
		log.debug("Expanding node:" + treeNode.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedNode = deliver(TreeEvent.EXPAND_NODE, treeNode, null, request.getContextPath());
			String html = "";
			if (returnedNode instanceof TreeNode) {
				html = TreeHelper.getTreeNodeItemsHtml((TreeNode) returnedNode);
			}
			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Builds HTML for a chain of nodes to open, starting at pathStartNode. There is no
	// TreeInvalidDataException catch here, so such errors reach the generic handler and return the
	// localized text, not the exception's message.
	@POST
	@Path("expandPath")
	public Response expandPath(TreeNode pathStartNode, @Context HttpServletRequest request) {
		log.debug("Expanding path:" + pathStartNode.getKey1());
		JSONObject output = new JSONObject();
		try {
			String html = getExpandedPath(pathStartNode, request.getContextPath());
			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Recursively expands a path encoded in getNodes(): the first element of a node's node list is
	// the next node to open, and that node's own getNodes() carries the rest. At each level the
	// node is expanded through the receiver, and its card, leaf cards and child node cards are
	// emitted in that order. The child whose key2 matches the requested next node is replaced by
	// the recursive result. For example, root with requested child A, where A has no requested
	// children, gives root card, root leaves, then A's card plus A's items in A's position, and
	// plain cards for the other children.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String getExpandedPath(TreeItem treeItem, String contextPath) throws TreeInvalidDataException {
		String html = "";

		TreeNode sourceNode = null;
		Collection<TreeItem> branches = null;
		// An item that is not a TreeNode leaves branches null, so it is handled as the end of the
		// path.
		if (treeItem instanceof TreeNode) {
			sourceNode = (TreeNode) treeItem;
			branches = (Collection<TreeItem>) (Collection) sourceNode.getNodes();
		}

		// End of the path: nothing more was requested below this node.
		if ((branches == null) || (branches.size() == 0)) {
			TreeItem returnedNode = deliver(TreeEvent.EXPAND_NODE, treeItem, null, contextPath);
			if (returnedNode instanceof TreeNode) {
				TreeNode node = (TreeNode) returnedNode;
				node.setNodeExpanded(true);
				// Both tree types produce the same output here: the node's card followed by its
				// items. Any other tree type yields an empty string.
				if ("grouped-leaves".equalsIgnoreCase(treeItem.getTreeType())) {
					html = TreeHelper.getTreeNodeOnlyCardHtml(node);
					html = html + TreeHelper.getTreeNodeItemsHtml(node);
				} else if ("branch-n-leaves".equalsIgnoreCase(treeItem.getTreeType())) {
					html = TreeHelper.getTreeNodeOnlyCardHtml(node);
					html = html + TreeHelper.getTreeNodeItemsHtml(node);
				}
			}
		} else {
			// Mid-path: the node is expanded and rendered with its leaves, and only the requested
			// child is opened further.
			TreeItem returnedNode = deliver(TreeEvent.EXPAND_NODE, treeItem, null, contextPath);
			String currentNodeHtml = "";
			if (returnedNode instanceof TreeNode) {
				TreeNode node = (TreeNode) returnedNode;
				node.setNodeExpanded(true);
				if ("grouped-leaves".equalsIgnoreCase(treeItem.getTreeType())) {
					currentNodeHtml = TreeHelper.getTreeNodeOnlyCardHtml(node);

					Collection<TreeLeaf> leaves = node.getLeaves();
					if (leaves != null) {
						for (TreeLeaf leaf : leaves) {
							currentNodeHtml = currentNodeHtml + TreeHelper.getTreeLeafOnlyCardHtml(leaf);
						}
					}

					Collection<TreeNode> localBranches = node.getNodes();
					if (localBranches != null) {
						for (TreeNode branch : localBranches) {
							// Compares each loaded child with the first requested child by key2,
							// calling equals on the loaded child's key. The casts require the
							// requested collection to be an ArrayList, or a ClassCastException
							// ends in the generic error.
							if (branch.getKey2().equals(((ArrayList<TreeItem>) branches).get(0).getKey2())) {
								String leavesHtml = getExpandedPath(((ArrayList<TreeItem>) branches).get(0),
										contextPath);
								currentNodeHtml = currentNodeHtml + leavesHtml;
							} else {
								currentNodeHtml = currentNodeHtml + TreeHelper.getTreeNodeOnlyCardHtml(branch);
							}
						}
					}
				} else if ("branch-n-leaves".equalsIgnoreCase(treeItem.getTreeType())) {

				}
			}
			html = currentNodeHtml;
		}

		return html;
	}

	// Delivers UPDATE. Success returns an empty JSON object; a failed update (null result) returns
	// 200 with responseHtml "error".
	@POST
	@Path("modifyNodeName")
	public Response modifyNodeName(TreeNode treeNode, @Context HttpServletRequest request) {
		log.debug("Modifying name of node:" + treeNode.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedNode = deliver(TreeEvent.UPDATE, treeNode, null, request.getContextPath());
			if (returnedNode == null) {
				output.put("responseHtml", "error");
			}
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers DELETE_LEAF. Unlike deleteNode, a failure returns a 500 with "Could not delete",
	// and success sets responseHtml to "deleted".
	@POST
	@Path("deleteLeaf")
	public Response deleteLeaf(TreeLeaf treeLeaf, @Context HttpServletRequest request) {
		log.debug("Deleting leaf:" + treeLeaf.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedNode = deliver(TreeEvent.DELETE_LEAF, treeLeaf, null, request.getContextPath());
			if (returnedNode == null) {
				return Response.serverError().entity("Could not delete").build();
			} else {
				output.put("responseHtml", "deleted");
			}
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers DELETE_NODE. Success gives an empty JSON object; a failure gives 200 with
	// responseHtml "error".
	@POST
	@Path("deleteNode")
	public Response deleteNode(TreeNode treeNode, @Context HttpServletRequest request) {
		log.debug("Deleting node:" + treeNode.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedNode = deliver(TreeEvent.DELETE_NODE, treeNode, null, request.getContextPath());
			if (returnedNode == null) {
				output.put("responseHtml", "error");
			}
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Moves the item with key srcKey1 relative to the one with tgtKey1 through deliverReorder,
	// then renders the item the receiver returns. isSibiling and nodeLevel are passed to the
	// receiver unchanged.
	@GET
	@Path("reorderTreeItems")
	public Response reorderTreeItems(@QueryParam("treeId") String treeId,
			@QueryParam("treeType") String treeType,
			@QueryParam("category") String category,
			@QueryParam("srcKey1") String srcKey1,
			@QueryParam("tgtKey1") String tgtKey1,
			@QueryParam("isSibiling") boolean isSibiling,
			@QueryParam("nodeLevel") String nodeLevel,
			@Context HttpServletRequest request) {
		log.debug("Moving node:" + srcKey1);
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedItem = deliverReorder(treeId, TreeEvent.REORDER, treeType, category, srcKey1,
					tgtKey1, isSibiling, nodeLevel, request.getContextPath());

			String html = "";
			// In branch-n-leaves trees, the TreeBranch test comes before the TreeNode test, and
			// anything else is rendered as a leaf. Grouped-leaves trees have only nodes and
			// leaves. Any other tree type gives an empty responseHtml.
			if ("branch-n-leaves".equalsIgnoreCase(treeType)) {
				if (returnedItem instanceof TreeBranch) {
					html = TreeHelper.getTreeBranchOnlyCardHtml((TreeBranch) returnedItem);
				} else if (returnedItem instanceof TreeNode) {
					html = TreeHelper.getTreeNodeOnlyCardHtml((TreeNode) returnedItem);
				} else {
					html = TreeHelper.getTreeLeafOnlyCardHtml((TreeLeaf) returnedItem);
				}
			} else if ("grouped-leaves".equalsIgnoreCase(treeType)) {
				if (returnedItem instanceof TreeNode) {
					html = TreeHelper.getTreeNodeOnlyCardHtml((TreeNode) returnedItem);
				} else {
					html = TreeHelper.getTreeLeafOnlyCardHtml((TreeLeaf) returnedItem);
				}
			}

			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers REFRESH_NODE. The node card is rendered only for a TreeNode result in a
	// branch-n-leaves tree; otherwise responseHtml is empty.
	@POST
	@Path("refreshNode")
	public Response refreshNode(TreeNode treeNode, @Context HttpServletRequest request) {
		log.debug("Refeshing leaves of node:" + treeNode.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedItem = deliver(TreeEvent.REFRESH_NODE, treeNode, null, request.getContextPath());
			String html = "";
			if (returnedItem instanceof TreeNode) {
				if ("branch-n-leaves".equalsIgnoreCase(treeNode.getTreeType())) {
					html = TreeHelper.getTreeNodeOnlyCardHtml((TreeNode) returnedItem);
				}
			}
			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers REFRESH_LEAVES and returns the concatenated leaf cards only, without the node's own
	// card.
	@POST
	@Path("refreshLeaves")
	public Response refreshLeaves(TreeNode treeNode, @Context HttpServletRequest request) {
		log.debug("Refeshing leaves of node:" + treeNode.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedItem = deliver(TreeEvent.REFRESH_LEAVES, treeNode, null, request.getContextPath());
			String html = "";
			// A TreeBranch result is also read through the TreeNode cast to get its leaves.
			if ((returnedItem instanceof TreeNode) || (returnedItem instanceof TreeBranch)) {
				Collection<TreeLeaf> leaves = ((TreeNode) returnedItem).getLeaves();
				if (leaves != null) {
					for (Iterator<TreeLeaf> iterator = leaves.iterator(); iterator.hasNext();) {
						TreeLeaf leaf = iterator.next();
						html = html + TreeHelper.getTreeLeafOnlyCardHtml(leaf);
					}
				}
			}
			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers REFRESH_LEAVES and, for branch-n-leaves trees, returns the node card followed by
	// every leaf card. For other tree types, html stays empty. A null result leaves responseHtml
	// out of the output entirely, so the body is "{}".
	@POST
	@Path("refreshNodeAndLeaves")
	public Response refreshNodeAndLeaves(TreeNode treeNode, @Context HttpServletRequest request) {
		log.debug("Refeshing leaves of node:" + treeNode.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem node = deliver(TreeEvent.REFRESH_LEAVES, treeNode, null, request.getContextPath());
			if (node != null) {
				((TreeNode) node).setNodeExpanded(true);
				String html = "";
				if (node instanceof TreeNode) {
					if ("branch-n-leaves".equalsIgnoreCase(treeNode.getTreeType())) {
						html = TreeHelper.getTreeNodeOnlyCardHtml((TreeNode) node);
					}
					Collection<TreeLeaf> leaves = ((TreeNode) node).getLeaves();
					if (leaves != null) {
						for (Iterator<TreeLeaf> iterator = leaves.iterator(); iterator.hasNext();) {
							TreeLeaf leaf = iterator.next();
							if ("branch-n-leaves".equalsIgnoreCase(treeNode.getTreeType())) {
								html = html + TreeHelper.getTreeLeafOnlyCardHtml(leaf);
							}
						}
					}
				}
				output.put("responseHtml", html);
			}
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers REFRESH_ITEM and renders whatever type comes back. Branch is tested before node and
	// leaf; an unrecognized or null result gives an empty responseHtml.
	@POST
	@Path("refreshTreeItem")
	public Response refreshTreeItem(TreeItem treeItem, @Context HttpServletRequest request) {
		log.debug("Refeshing tree item:" + treeItem.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem refreshedTreeItem = deliver(TreeEvent.REFRESH_ITEM, treeItem, null, request.getContextPath());
			String html = "";

			if (refreshedTreeItem instanceof TreeBranch) {
				TreeBranch treeBranch = (TreeBranch) refreshedTreeItem;
				html = TreeHelper.getTreeBranchOnlyCardHtml(treeBranch);
			} else if (refreshedTreeItem instanceof TreeNode) {
				TreeNode treeNode = (TreeNode) refreshedTreeItem;
				html = TreeHelper.getTreeNodeOnlyCardHtml(treeNode);
			} else if (refreshedTreeItem instanceof TreeLeaf) {
				TreeLeaf treeLeaf = (TreeLeaf) refreshedTreeItem;
				html = TreeHelper.getTreeLeafOnlyCardHtml(treeLeaf);
			}
			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Finds the first receiver whose tree category equals the source item's category and calls the
	// handler for the event. The source is passed in its typed form, so a handler gets null when
	// the item's type does not fit the event. Returns null when there is no subscriber log, no
	// matching receiver, or an event outside the switch. UPDATE and the DELETE events return the
	// source item on success and null on failure, which callers test.
	private TreeItem deliver(TreeEvent event, TreeItem sourceItem, TreeItem targetItem, String contextPath)
			throws TreeInvalidDataException {
		EventReceiver eventReceiver = null;
		if (subscriberLog != null) {

			for (EventReceiver receiver : subscriberLog.getReceivers()) {
				if (receiver.getTreeCategory().equals(sourceItem.getCategory())) {
					eventReceiver = receiver;
					// The context path is stored on the receiver instance before dispatch, so the
					// handler called below can use it.
					eventReceiver.setContextPath(contextPath);
					break;
				}
			}
			// Each typed variable is set only if the source is an instance of that type; the
			// others stay null.
			TreeBranch sourceBranch = null;
			TreeNode sourceNode = null;
			TreeLeaf sourceLeaf = null;
			if (sourceItem instanceof TreeBranch) {
				sourceBranch = (TreeBranch) sourceItem;
			}
			if (sourceItem instanceof TreeNode) {
				sourceNode = (TreeNode) sourceItem;
			}

			if (sourceItem instanceof TreeLeaf) {
				sourceLeaf = (TreeLeaf) sourceItem;
			}
			if (eventReceiver != null) {
				boolean deleteSuccess = false;

				switch (event) {
				case ADD_LEAF:
					return eventReceiver.leafAdded(sourceLeaf);
				case REFRESH_LEAVES:
					// REFRESH_LEAVES prefers the node handler when the source is a TreeNode and
					// uses the branch handler only otherwise.
					if (sourceNode instanceof TreeNode) {
						return eventReceiver.nodeLeavesRefreshed(sourceNode);
					} else if (sourceBranch instanceof TreeBranch) {
						return eventReceiver.branchLeavesRefreshed(sourceBranch);
					}
					// neither a node nor a branch: falls through to ADD_NODE
				case ADD_NODE:
					return eventReceiver.nodeAdded(sourceNode);
				case UPDATE:
					boolean success = eventReceiver.nodeUpdated(sourceNode);
					if (success) {
						return sourceNode;
					} else {
						return null;
					}
				case DELETE_NODE:
					deleteSuccess = eventReceiver.nodeDeleted(sourceNode);
					if (deleteSuccess) {
						return sourceNode;
					} else {
						return null;
					}
				case DELETE_LEAF:
					deleteSuccess = eventReceiver.leafDeleted(sourceLeaf);
					if (deleteSuccess) {
						return sourceLeaf;
					} else {
						return null;
					}
				case EXPAND_NODE:
					return eventReceiver.nodeExpanded(sourceNode);
				case REFRESH_NODE:
					return eventReceiver.nodeRefreshed(sourceNode);
				case REFRESH_ITEM:
					return eventReceiver.itemRefreshed(sourceItem);
				case EXPAND_BRANCH:
					return eventReceiver.branchExpanded(sourceBranch);
				case ADD_BRANCH:
					return eventReceiver.branchAdded(sourceBranch);
				case DELETE_BRANCH:
					deleteSuccess = eventReceiver.branchDeleted(sourceBranch);
					if (deleteSuccess) {
						return sourceBranch;
					} else {
						return null;
					}
				default:
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	// Same category lookup as deliver, but keyed by the category string from the query. Only
	// REORDER reaches a handler; every other event returns null.
	private TreeItem deliverReorder(String treeId,
			TreeEvent event, String treeType, String category,
			String sourceKey1, String targetKey1, boolean isSibiling, String nodeLevel,
			String contextPath) throws TreeInvalidDataException {
		EventReceiver eventReceiver = null;
		if (subscriberLog != null) {

			for (EventReceiver receiver : subscriberLog.getReceivers()) {
				if (receiver.getTreeCategory().equals(category)) {
					eventReceiver = receiver;
					eventReceiver.setContextPath(contextPath);
					break;
				}
			}

			if (eventReceiver != null) {
				switch (event) {
				case REORDER:
					return eventReceiver.itemsReordered(treeId, sourceKey1, targetKey1,
							isSibiling, nodeLevel);
				default:
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	// Loads one page of a node's children for the trunk view. startIndex is (pageNumber - 1) times
	// the page size, and pageNumber 0 or below starts at 0. If PAGE_SIZE_25 is 25, page 3 starts
	// at 50 and asks for 25 records. moreRecords is the child count minus pageNumber times the
	// page size, clamped at 0: 60 children on page 2 gives 10, and on page 3 gives 0 instead of
	// -15.
	@POST
	@Path("loadPage")
	public Response loadPage(TreeNode treeNode, @Context HttpServletRequest request) {
		log.debug("Loading page:" + treeNode.getPageNumber());
		final int pageNumber = treeNode.getPageNumber();
		JSONObject output = new JSONObject();
		try {
			EventReceiver eventReceiver = null;
			if (subscriberLog != null) {
				for (EventReceiver receiver : subscriberLog.getReceivers()) {
					if (receiver.getTreeCategory().equals(treeNode.getCategory())) {
						eventReceiver = receiver;
						eventReceiver.setContextPath(request.getContextPath());
						break;
					}
				}
			}
			int startIndex = 0;
			int numberOfRecords = CommonConstant.PAGE_SIZE_25;

			if (pageNumber > 0) {
				startIndex = (pageNumber - 1) * numberOfRecords;
			}
			// When no receiver matches the category, eventReceiver is still null here and the call
			// ends in the generic error response. The returned node replaces the request node for
			// rendering and counting.
			treeNode = eventReceiver.loadPage(treeNode, startIndex, numberOfRecords);
			String html = "";
			if ("branch-n-leaves".equalsIgnoreCase(treeNode.getTreeType())) {
				// The trunk HTML is produced only for branch-n-leaves trees, using the node's mode
				// and the localized texts.
				html = TreeHelper.getTrunkHtml(treeNode, treeNode.getMode(), i18nHelper);
			}
			output.put("responseHtml", html);
			int count = treeNode.getChildCount() - (pageNumber * numberOfRecords);
			if (count < 0) {
				count = 0;
			}
			output.put("moreRecords", count);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Same paging and moreRecords arithmetic as loadPage, but it loads the node's items through
	// loadNodeItems and renders them as item HTML rather than as a trunk.
	@POST
	@Path("loadMoreRecords")
	public Response loadMoreRecords(TreeNode treeNode, @Context HttpServletRequest request) {
		log.debug("load More Records:" + treeNode.getPageNumber());
		final int pageNumber = treeNode.getPageNumber();
		JSONObject output = new JSONObject();
		try {
			EventReceiver eventReceiver = null;
			if (subscriberLog != null) {
				for (EventReceiver receiver : subscriberLog.getReceivers()) {
					if (receiver.getTreeCategory().equals(treeNode.getCategory())) {
						eventReceiver = receiver;
						eventReceiver.setContextPath(request.getContextPath());
						break;
					}
				}
			}
			int startIndex = 0;
			int numberOfRecords = CommonConstant.PAGE_SIZE_25;

			if (pageNumber > 0) {
				startIndex = (pageNumber - 1) * numberOfRecords;
			}
			treeNode = eventReceiver.loadNodeItems(treeNode, startIndex, numberOfRecords);
			String html = "";
			if ("branch-n-leaves".equalsIgnoreCase(treeNode.getTreeType())) {
				html = TreeHelper.getTreeNodeItemsHtml(treeNode);
			}
			output.put("responseHtml", html);
			int count = treeNode.getChildCount() - (pageNumber * numberOfRecords);
			if (count < 0) {
				count = 0;
			}
			output.put("moreRecords", count);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers ADD_BRANCH and, for branch-n-leaves trees only, returns the new branch's card.
	// Other tree types get an empty responseHtml.
	@POST
	@Path("addTreeBranch")
	public Response addTreeBranch(TreeBranch treeBranch, @Context HttpServletRequest request) {
		log.debug("Adding node:" + treeBranch.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedBranch = deliver(TreeEvent.ADD_BRANCH, treeBranch, null, request.getContextPath());
			String html = "";
			if ("branch-n-leaves".equalsIgnoreCase(treeBranch.getTreeType())) {
				html = TreeHelper.getTreeBranchOnlyCardHtml((TreeBranch) returnedBranch);
			}
			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers EXPAND_BRANCH and renders the branch's child items. A result that is not a
	// TreeBranch gives an empty responseHtml.
	@POST
	@Path("expandBranch")
	public Response expandBranch(TreeBranch treeBranch, @Context HttpServletRequest request) {
		log.debug("Expanding node:" + treeBranch.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedBranch = deliver(TreeEvent.EXPAND_BRANCH, treeBranch, null, request.getContextPath());
			String html = "";
			if (returnedBranch instanceof TreeBranch) {
				html = TreeHelper.getTreeBranchItemsHtml((TreeBranch) returnedBranch);
			}
			output.put("responseHtml", html);
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(i18nHelper.getText("synapse.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}

	// Delivers DELETE_BRANCH and reports the outcome as responseHtml "success" or "error", both
	// with status 200.
	@POST
	@Path("deleteBranch")
	public Response deleteBranch(TreeBranch treeBranch, @Context HttpServletRequest request) {
		log.debug("Deleting node:" + treeBranch.getId());
		JSONObject output = new JSONObject();
		try {
			TreeItem returnedBranch = deliver(TreeEvent.DELETE_BRANCH, treeBranch, null, request.getContextPath());
			if (returnedBranch == null) {
				output.put("responseHtml", "error");
			} else {
				output.put("responseHtml", "success");
			}
		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		} catch (TreeInvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage(), e);
			return Response.serverError().entity(i18nHelper.getText("synapserm.common.web.ui.error")).build();
		}

		return Response.ok(output.toString()).build();
	}
}
