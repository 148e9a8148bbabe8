// Part of the stand-in for Aliyun's player SDK (served by no registry here): how its player and
// downloader ask the VOD service for a vid's play info, through Aliyun's VOD OpenAPI Java SDK. The
// region and endpoint are the app's settings: aliyun_vod.properties on the class path, each
// overridden by the system property "aliyun.vod." + its name.
package com.aliyun.vodplayer;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.auth.AlibabaCloudCredentials;
import com.aliyuncs.auth.AlibabaCloudCredentialsProvider;
import com.aliyuncs.auth.BasicSessionCredentials;
import com.aliyuncs.auth.Credential;
import com.aliyuncs.auth.ISigner;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.regions.Endpoint;
import com.aliyuncs.vod.model.v20170321.GetPlayInfoRequest;
import com.aliyuncs.vod.model.v20170321.GetPlayInfoResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public final class VodClient {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = VodClient.class.getResourceAsStream("/aliyun_vod.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String setting(String name) {
        return System.getProperty("aliyun.vod." + name, settings.getProperty(name, ""));
    }

    /** GetPlayInfo for vid, signed with these STS credentials; ClientException when refused. */
    public static GetPlayInfoResponse getPlayInfo(String vid, String accessKeyId, String accessKeySecret,
                                                  String securityToken) throws ClientException {
        return call(vid, null, new BasicSessionCredentials(accessKeyId, accessKeySecret, securityToken));
    }

    /**
     * GetPlayInfo for vid, with a PlayAuth that the service issued for it; ClientException when refused.
     * The PlayAuth goes as the request parameter "PlayAuth", and the call is not signed.
     */
    public static GetPlayInfoResponse getPlayInfo(String vid, String playAuth) throws ClientException {
        return call(vid, playAuth, null);
    }

    private static GetPlayInfoResponse call(String vid, String playAuth, AlibabaCloudCredentials credentials)
            throws ClientException {
        String regionId = setting("regionId");
        String endpoint = setting("endpoint");
        GetPlayInfoRequest request = new GetPlayInfoRequest();
        request.setVideoId(vid);
        request.setRegionId(regionId);
        request.setEndpoint(endpoint.isEmpty() ? "vod." + regionId + ".aliyuncs.com" : endpoint);
        request.setAcceptFormat(FormatType.JSON);
        if (playAuth != null) {
            request.putQueryParameter("PlayAuth", playAuth);
        }
        // The SDK signs only with credentials, and adds SecurityToken when they carry one
        return new DefaultAcsClient(profile(regionId), credentials).getAcsResponse(request);
    }

    // The region's profile; the request names the endpoint. Not the SDK's DefaultProfile: it reads its
    // endpoint tables with org.json's JSONArray.iterator(), which Android's own org.json lacks.
    private static IClientProfile profile(final String regionId) {
        return new IClientProfile() {
            @Override
            public ISigner getSigner() {
                return null;
            }

            @Override
            public String getRegionId() {
                return regionId;
            }

            @Override
            public FormatType getFormat() {
                return FormatType.JSON;
            }

            @Override
            public Credential getCredential() {
                return null;
            }

            @Override
            public void setLocationConfig(String regionId, String endpoint, String product) {
            }

            @Override
            public List<Endpoint> getEndpoints() {
                return null;
            }

            @Override
            public List<Endpoint> getEndpoints(String regionId, String product) {
                return null;
            }

            @Override
            public List<Endpoint> getEndpoints(String product, String regionId, String serviceCode,
                                               String endpointType) {
                return null;
            }

            @Override
            public void setCredentialsProvider(AlibabaCloudCredentialsProvider credentialsProvider) {
            }

            @Override
            public void setCertPath(String certPath) {
            }

            @Override
            public String getCertPath() {
                return null;
            }
        };
    }
}
