/*
 * One ad source of a zone, filled by GNSZoneInfo.parse and matched to adapters by asid.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

/**
 * ゾーンの広告ソース
 */
public class GNSZoneInfoSource {

    /** 広告ソースID */
    public String asid;

    /** 広告ネットワーク名 */
    public String adnetworkName;

    public GNSZoneInfo.ZoneType zoneType;
}
