// Part of the stand-in for Aliyun's player SDK (served by no registry here): how its player and
// downloader ask the VOD service for a vid's play info. SKELETON: to be filled.
package com.aliyun.vodplayer;

import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.vod.model.v20170321.GetPlayInfoResponse;

public final class VodClient {
    /** GetPlayInfo for vid, signed with these STS credentials; ClientException when refused. */
    public static GetPlayInfoResponse getPlayInfo(String vid, String accessKeyId, String accessKeySecret,
                                                  String securityToken) throws ClientException {
        throw new ClientException("NotImplemented", "skeleton");
    }

    /** GetPlayInfo for vid, with a PlayAuth that the service issued for it; ClientException when refused. */
    public static GetPlayInfoResponse getPlayInfo(String vid, String playAuth) throws ClientException {
        throw new ClientException("NotImplemented", "skeleton");
    }
}
