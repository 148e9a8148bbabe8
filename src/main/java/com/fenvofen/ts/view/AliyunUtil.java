/*
 * Fetches a PlayAuth for one video id from Aliyun's VOD service. Each setting is looked up by name
 * at call time: first the system property "aliyun.vod." plus the name, then the bundled properties
 * file, then an empty string. getPlayAuth uses these to build a GetVideoPlayAuthRequest with its
 * own endpoint and sends it through a new DefaultAcsClient. That client gets a hand-built profile
 * that carries only the region and the JSON format. Because system properties are read on every
 * call, a test can point requests at another endpoint without reloading the class.
 */
package com.fenvofen.ts.view;

import android.util.Log;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.auth.AlibabaCloudCredentialsProvider;
import com.aliyuncs.auth.BasicCredentials;
import com.aliyuncs.auth.Credential;
import com.aliyuncs.auth.ISigner;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.regions.Endpoint;
import com.aliyuncs.vod.model.v20170321.GetVideoPlayAuthRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Asks Aliyun's VOD service for PlayAuths, with the account set in aliyun_vod.properties (or the
 * system properties "aliyun.vod.regionId", ".accessKeyId", ".accessKeySecret", ".endpoint").
 */
public class AliyunUtil {
    private static final String TAG = "AliyunUtil";
    /**
     * Filled once, when the class initializes, and only read after that.
     */
    private static final Properties settings = new Properties();

    static {
        // Runs once per class load. An IOException is logged and leaves settings empty, so every
        // lookup then falls back to system properties or "".
        try (InputStream in = AliyunUtil.class.getResourceAsStream("/aliyun_vod.properties")) {
            settings.load(in);
        } catch (IOException e) {
            Log.e(TAG, "aliyun_vod.properties", e);
        }
    }

    private static String setting(String name) {
        return System.getProperty("aliyun.vod." + name, settings.getProperty(name, ""));
    }

    /** The PlayAuth that the service issues for vid, or null when it refuses. */
    public static String getPlayAuth(String vid) {
        String regionId = setting("regionId");
        String endpoint = setting("endpoint");
        GetVideoPlayAuthRequest request = new GetVideoPlayAuthRequest();
        request.setVideoId(vid);
        request.setRegionId(regionId);
        // An empty endpoint setting gives the public host for the region. For example, regionId
        // "cn-hangzhou" gives "vod.cn-hangzhou.aliyuncs.com".
        request.setEndpoint(endpoint.isEmpty() ? "vod." + regionId + ".aliyuncs.com" : endpoint);
        request.setAcceptFormat(FormatType.JSON);
        try {
            // A new client is built for each call, so credentials changed in system properties
            // take effect on the next request.
            return new DefaultAcsClient(profile(regionId),
                    new BasicCredentials(setting("accessKeyId"), setting("accessKeySecret")))
                    .getAcsResponse(request).getPlayAuth();
        } catch (ClientException e) {
            // Every ClientException is logged with its message and turned into a null result. No
            // exception reaches the caller.
            Log.w(TAG, "getPlayAuth " + vid + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The region's profile; the request names the endpoint. Not the SDK's DefaultProfile: it reads
     * its endpoint tables with org.json's JSONArray.iterator(), which Android's own org.json (the one
     * an app gets) lacks.
     */
    private static IClientProfile profile(final String regionId) {
        // The region and format are the only values that matter here. Every endpoint lookup
        // returns null, so the endpoint must come from the request itself.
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

            // The setters keep nothing, so values passed to them are dropped.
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
