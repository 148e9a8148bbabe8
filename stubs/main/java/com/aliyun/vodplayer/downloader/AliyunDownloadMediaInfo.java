// Stand-in for Aliyun's downloader (served by no registry here): one quality and format of a vid, and its download.
package com.aliyun.vodplayer.downloader;

public class AliyunDownloadMediaInfo {
    public enum Status { Idle, Prepare, Wait, Start, Stop, Complete, Error }

    private String vid;
    private String quality;
    private String format;
    private String title;
    private String coverUrl;
    private String savePath;
    private long duration;
    private long size;
    private int progress;
    private Status status = Status.Idle;
    String url; // where the manager downloads it from

    public String getVid() { return vid; }
    public void setVid(String vid) { this.vid = vid; }
    public String getQuality() { return quality; }
    public void setQuality(String quality) { this.quality = quality; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCoverUrl() { return coverUrl; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }
    public String getSavePath() { return savePath; }
    public void setSavePath(String savePath) { this.savePath = savePath; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    // One file a stream (no m3u8 segments), never encrypted
    public int getDownloadIndex() { return 0; }
    public int isEncripted() { return 0; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
}
