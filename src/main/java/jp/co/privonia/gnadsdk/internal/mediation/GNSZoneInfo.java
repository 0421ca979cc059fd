/*
 * Parses the ad server's zone JSON into the type, sources in server order, view limit, reset
 * interval and delivery rate that GNSAdMediator checks before loading. Missing numeric fields keep
 * the field defaults.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 広告サーバーから取得したゾーン情報
 */
public class GNSZoneInfo {

    /**
     * ゾーン種別
     */
    public enum ZoneType {
        RewardVideo,
        FullscreenInterstitial
    }

    public ZoneType zoneType;

    /** 広告ソース(優先度順) */
    public ArrayList<GNSZoneInfoSource> sources = new ArrayList<>();

    /** 再生上限回数(0は無制限) */
    public int viewLimitCount = 0;

    /** 再生上限回数のリセット間隔(分) */
    public int resetIntervalMinutes = 0;

    /** 配信比率(%) */
    public int deliveryRate = 100;

    public GNSZoneInfo() {
    }

    /**
     * 広告サーバーのレスポンスをパースする
     *
     * @param body レスポンスのJSON
     * @return ゾーン情報。zoneがない場合はnull
     */
    public static GNSZoneInfo parse(String body) throws JSONException {
        // Invalid JSON throws JSONException; valid JSON without a zone object returns null.
        JSONObject zone = new JSONObject(body).optJSONObject("zone");
        if (zone == null) {
            return null;
        }
        GNSZoneInfo zoneInfo = new GNSZoneInfo();
        // A missing zone_type defaults to FullscreenInterstitial. One that names no ZoneType makes
        // valueOf throw IllegalArgumentException, not JSONException.
        zoneInfo.zoneType = ZoneType.valueOf(zone.optString("zone_type", ZoneType.FullscreenInterstitial.toString()));
        zoneInfo.viewLimitCount = zone.optInt("view_limit_count", 0);
        zoneInfo.resetIntervalMinutes = zone.optInt("reset_interval_minutes", 0);
        zoneInfo.deliveryRate = zone.optInt("delivery_rate", 100);
        JSONArray sources = zone.optJSONArray("sources");
        // A missing sources array leaves the list empty.
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject json = sources.getJSONObject(i);
            GNSZoneInfoSource source = new GNSZoneInfoSource();
            // A source without asid or adnetwork_name fails the whole parse with JSONException.
            source.asid = json.getString("asid");
            source.adnetworkName = json.getString("adnetwork_name");
            // Each source carries its zone's type.
            source.zoneType = zoneInfo.zoneType;
            zoneInfo.sources.add(source);
        }
        return zoneInfo;
    }
}
