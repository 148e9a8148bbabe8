// Stand-in for Aliyun's downloader (served by no registry here): where and how many downloads run.
package com.aliyun.vodplayer.downloader;

public class AliyunDownloadConfig {
    private String downloadDir;
    private int maxNums = 1;

    /** The stand-in service serves no encrypted media, so there is nothing to keep here. */
    public void setSecretImagePath(String secretImagePath) { }
    public String getDownloadDir() { return downloadDir; }
    public void setDownloadDir(String downloadDir) { this.downloadDir = downloadDir; }
    public int getMaxNums() { return maxNums; }
    public void setMaxNums(int maxNums) { this.maxNums = maxNums; }
}
