/*
 * Models the surroundings of one issue: an upward chain of ParentTree nodes, each pointing to its
 * own parent, and a downward list of ChildTree nodes that can nest further children. The two
 * nested types keep the ancestor chain linear while descendants can branch. toString recurses in
 * both directions, and getChildrenCount walks the child nodes to count every node below the root
 * issue.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public class RequirementTree
{
    private Issue issue;
    
    private RequirementTree.ParentTree parent;
    
    private List<RequirementTree.ChildTree> children;
    
    public Issue getIssue()
    {
        return issue;
    }

    public void setIssue(Issue issue)
    {
        this.issue = issue;
    }

    public RequirementTree.ParentTree getParent()
    {
        return parent;
    }

    public void setParent(RequirementTree.ParentTree parent)
    {
        this.parent = parent;
    }

    public List<RequirementTree.ChildTree> getChildren()
    {
        return children;
    }

    public void setChildren(List<RequirementTree.ChildTree> children)
    {
        this.children = children;
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        // Nested nodes print through their own toString, so the whole chain and subtree are
        // expanded; a null parent or list prints as "null" and stops the recursion there.
        buff.append("{issue:").append(issue).append(",")
            .append("parent:").append(parent).append(",")
            .append("children:").append(children)
            .append("}");
        return buff.toString();
    }
    
    public static class ParentTree
    {
        private Issue issue;
        
        private ParentTree parent;
        
        public Issue getIssue()
        {
            return issue;
        }

        public void setIssue(Issue issue)
        {
            this.issue = issue;
        }

        public ParentTree getParent()
        {
            return parent;
        }

        public void setParent(ParentTree parent)
        {
            this.parent = parent;
        }

        @Override
        public String toString()
        {
            StringBuffer buff = new StringBuffer();
            buff.append("{issue:").append(issue).append(",")
                .append("parent:").append(parent)
                .append("}");
            return buff.toString();
        }
    }

    public static class ChildTree
    {
        private Issue issue;
        
        private List<RequirementTree.ChildTree> children;

        public Issue getIssue()
        {
            return issue;
        }

        public void setIssue(Issue issue)
        {
            this.issue = issue;
        }

        public List<ChildTree> getChildren()
        {
            return children;
        }

        public void setChildren(List<ChildTree> children)
        {
            this.children = children;
        }
        
        /**
         * Counts the nodes in this subtree, including this node, when it has a children list. A
         * leaf with a null list returns 0. For example, A with children [B (null list), C with
         * [D]] gives C = 2 and A = 4.
         */
        public int getChildrenCount()
        {
            int count = 0;
            
            if(children != null)
            {
                // Starts at 1 for this node itself, so a node whose list exists but is empty
                // counts as 1.
                count = 1;
                
                for (ChildTree childTree : children)
                {
                    // A child with its own list adds its whole subtree through recursion; a child
                    // with a null list is a leaf and adds 1.
                    if(childTree.getChildren() != null)
                        count += childTree.getChildrenCount();
                    else
                        count++;
                }
            }
            return count;
        }

        @Override
        public String toString()
        {
            StringBuffer buff = new StringBuffer();
            buff.append("{issue:").append(issue).append(",")
                .append("children:").append(children)
                .append("}");
            return buff.toString();
        }
    }
    
    /**
     * Adds up the node counts of all child subtrees, leaving out the root issue, so children [A
     * (count 4), E (leaf)] give 5.
     */
    public int getChildrenCount()
    {
        int count = 0;
        
        if(children != null)
        {
            for (ChildTree childTree : children)
            {
                int childrenCount = childTree.getChildrenCount();
                
                // A leaf child returns 0 from its own count, so it is counted here as 1; any other
                // count already includes the child itself.
                if(childrenCount > 0)
                    count += childrenCount;
                else
                    count++;
            }
        }
        return count;
    }
}
