// Stand-in for Aliyun's player SDK (served by no registry here): a media given by its URL or path.
package com.aliyun.vodplayer.media;

public class AliyunLocalSource {
    private final String source;

    private AliyunLocalSource(String source) {
        this.source = source;
    }

    public String getSource() { return source; }

    public static class AliyunLocalSourceBuilder {
        private String source;

        public void setSource(String source) { this.source = source; }
        public AliyunLocalSource build() { return new AliyunLocalSource(source); }
    }
}
