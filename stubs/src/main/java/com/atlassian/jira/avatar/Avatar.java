package com.atlassian.jira.avatar;

/** Stand-in for the host's Avatar (the issue-tracker host is served by no registry). */
public interface Avatar {
    enum Size {
        SMALL("small", 16), NORMAL("medium", 24), LARGE("large", 48);

        private final String param;
        private final int pixels;

        Size(String param, int pixels) {
            this.param = param;
            this.pixels = pixels;
        }

        public String getParam() {
            return param;
        }

        public int getPixels() {
            return pixels;
        }
    }
}
