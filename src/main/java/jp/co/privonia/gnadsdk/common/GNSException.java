/*
 * Carries an SDK error as a numeric code, a message, the name of the ad network it came from and
 * an optional ad source id. Codes are int constants grouped by range: 1xxx for network and zone
 * lookups, 105xx for show-time refusals, 2xxxx for VAST and media files, 3xxxx for banners and
 * 8xxxx for ad network adapters. Constructors without a network name record ADNETWORK_PRIVONIA.
 * Constructors without a message, and the four-argument form when given an empty one, fill the
 * message from messageFor. The getters only read fields set at construction.
 */
package jp.co.privonia.gnadsdk.common;

public class GNSException extends Exception {
	/** network出力アダプター **/
	public static final String ADNETWORK_PRIVONIA = "Privonia";

	/** その他のエラー */
	public static final int ERR_OTHER = 9001;

	/** ネットワークエラー */
	public static final int ERR_NETWORK_ERROR = 1001;

	/** その他エラー(ステータスコードがOKじゃない)  */
	public static final int ERR_STATUS_CODE_IS_NOT_OK = 1011;

	/** ゾーン情報が取れなかった場合  */
	public static final int ERR_NO_EXISTS_ZONE_INFO = 1101;

	/** ゾーン広告ソース情報が取れなかった場合  */
	public static final int ERR_NO_EXISTS_ZONE_SOURCES = 1201;

	/** 動画再生回数オーバー  */
	public static final int ERR_AD_SHOW_LIMIT_OVER = 10531;

	/** アドが準備できない */
	public static final int ERR_AD_SHOW_CANNOT = 10511;

	/** アドが再生中 */
	public static final int ERR_AD_SHOW_PLAYING = 10521;

	/** 配信比率の影響でアドが取得できない */
	public static final int ERR_AD_SHOW_RATE = 10541;

	/** バナー app_idがない場合のエラー */
	public static final int ERR_BANNER_APP_ID_IS_REQUIRED = 30001;

	/** バナー 読み込みエラー */
	public static final int ERR_BANNER_INVALID_BANNER_DATA = 30002;
	public static final int ERR_BANNER_EMPTY = 30003;

	/** ADNW読み込みエラー */
	public static final int ERR_ADNW_INIT_FAILED = 80001; 	//ADNW初期化失敗
	public static final int ERR_ADNW_OUT_OF_STOCK = 80011;	//在庫切れ
	public static final int ERR_ADNW_AD_START_FAILED = 80021; //ADNW広告開始失敗
	public static final int ERR_ADNW_AD_END_FAILED = 80031; //ADNW広告終了失敗
	public static final int ERR_ADNW_INCENTIVE_FAILED = 80041; //インセンティブ失敗
	public static final int ERR_ADNW_CERTAIN_TIME_FAILED = 81001; //一定時間以内にADNW読み込みできなかった
	public static final int ERR_SDK_ADAPTER_VERSION_COMPATIBILITY = 81011; //GNADSDKとAdapterのVersionが互換性無い場合
	public static final int ERR_ADNW_CONTEXT_IS_NOT_ACTIVITY = 81101; //ADNW Activty以外からの呼び出し
	public static final int ERR_ADNW_OTHER = 89001; //ADNW その他

	//VAST関連
	public static final int ERR_VAST_REQUEST = 20001; 			//VASTのxmlの読み込み失敗
	public static final int ERR_VAST_INVALID_XML = 20011;		//VASTのxmlフォーマットが崩れている
	public static final int ERR_VAST_TRACKING_REQUEST = 20021;	//VASTのクリック、表示計測用URLの読み込み失敗

	//MediaFile関連
	public static final int ERR_MEDIA_FILE_REQUEST = 21001;		//VASTに記載のあるMediaFileの読み込み失敗
	public static final int ERR_MEDIA_FILE_MAX_SIZE = 21011;	//VASTに記載のあるMediaFileが最大サイズより大きい
	public static final int ERR_MEDIA_URL_BLACKLISTED = 21012;	//VASTに記載のあるMediaFileのURLがBLACKLISTに含まれている

	/** エラーコード */
	protected int code;

	/** エラーメッセージ */
	protected String message;

	/** adnetworkName */
	protected String adnetworkName;

	/** adsourceId */
	protected String adsourceId = "";

	/**
	 * Keeps the given network name as is, even null, and derives the message from the code.
	 */
	public GNSException(String adnetworkName, int code){
		this.adnetworkName = adnetworkName;
		this.code = code;
		this.message = this.messageFor(this.code);
	}

	/**
	 * Attributes the error to ADNETWORK_PRIVONIA; for example new GNSException(1001) carries the
	 * message "Network error.".
	 */
	public GNSException(int code) {
		this.code = code;
		this.message = this.messageFor(this.code);
		this.adnetworkName = ADNETWORK_PRIVONIA;
	}

	/**
	 * Uses the message exactly as passed, so a null or empty message is kept and messageFor is not
	 * consulted.
	 */
	public GNSException(String adnetworkName, int code, String message) {
		this.adnetworkName = adnetworkName;
		this.code = code;
		this.message = message;
	}

	public GNSException(int code, String message) {
		this.code = code;
		this.message = message;
		this.adnetworkName = ADNETWORK_PRIVONIA;
	}

	/**
	 * The only constructor that sets adsourceId; the others leave it as the empty string. A null
	 * or empty message is replaced by the code's text, so (name, 80011, "", id) yields "ADNW stock
	 * outage occurred.".
	 */
	public GNSException(String adnetworkName, int code, String message, String adsourceId){
		this.adnetworkName = adnetworkName;
		this.code = code;
		if (message == null || message.equals("")) {
			this.message = this.messageFor(this.code);
		} else {
			this.message = message;
		}
		this.adsourceId = adsourceId;
	}


	/**
	 * エラーコードに応じたエラーメッセージを返す
	 *
	 * @param errCode エラーコード
	 * @return エラーメッセージ
	 */
	protected String messageFor(int errCode) {
		// Maps each known code to fixed English text by equality checks in order. Because it is
		// protected and called from the constructors, a subclass override runs before that
		// subclass's own fields are initialized.
		String msg = "";

		if (errCode == ERR_NETWORK_ERROR) {
			msg = "Network error.";
		} else if(errCode == ERR_STATUS_CODE_IS_NOT_OK) {
			msg = "statuscode is not ok.";
		} else if(errCode == ERR_NO_EXISTS_ZONE_INFO) {
			msg = "Could not get Zone information.";
		} else if(errCode == ERR_NO_EXISTS_ZONE_SOURCES) {
			msg = "Could not get Zone Adsource.";
		} else if (errCode == ERR_AD_SHOW_LIMIT_OVER) {
			msg = "Ad playback limit exceeded.";
		} else if (errCode == ERR_AD_SHOW_CANNOT) {
			msg = "Ad is not ready.";
		} else if (errCode == ERR_AD_SHOW_PLAYING) {
			msg = "You are already playing.";
		} else if (errCode == ERR_AD_SHOW_RATE) {
			msg = "Ad could not be acquired due to ad distribution ratio.";
		} else if(errCode == ERR_BANNER_APP_ID_IS_REQUIRED) {
			msg = "App Id is required.";
		} else if(errCode == ERR_BANNER_INVALID_BANNER_DATA) {
			msg = "Invalid banner data.";
		} else if(errCode == ERR_BANNER_EMPTY) {
			msg = "Banner data is empty.";
		} else if (errCode == ERR_ADNW_INIT_FAILED) {
			msg = "Failed to initialize ADNW.";
		} else if (errCode == ERR_ADNW_OUT_OF_STOCK) {
			msg = "ADNW stock outage occurred.";
		} else if (errCode == ERR_ADNW_AD_START_FAILED) {
			msg = "ADNW ad playback failed.";
		} else if (errCode == ERR_ADNW_AD_END_FAILED) {
			msg = "ADNW ad playback ended failing.";
		} else if (errCode == ERR_ADNW_INCENTIVE_FAILED) {
			msg = "I failed to grant ADNW's reward to you.";
		} else if (errCode == ERR_ADNW_CERTAIN_TIME_FAILED) {
			msg = "ADNW could not be loaded within a certain period of time.";
		} else if (errCode == ERR_SDK_ADAPTER_VERSION_COMPATIBILITY) {
			msg = "GNAdSDK and adapter version are not compatibility. ";
		} else if (errCode == ERR_ADNW_CONTEXT_IS_NOT_ACTIVITY) {
			msg = "ADNW Context is not activity.";
		} else if (errCode == ERR_ADNW_OTHER) {
			msg = "An error occurred in ADNW.";
		} else if (errCode == ERR_OTHER) {
			msg = "An error occurred.";
		} else if (errCode == ERR_VAST_REQUEST) {
			msg = "The VastUrl request failed.";
		} else if (errCode == ERR_VAST_INVALID_XML) {
			msg = "The format of VastXml is invalid.";
		} else if (errCode == ERR_VAST_TRACKING_REQUEST) {
			msg = "Vast tracking event request failed.";
		} else if (errCode == ERR_MEDIA_FILE_REQUEST) {
			msg = "The MediaFile request failed.";
		} else if (errCode == ERR_MEDIA_FILE_MAX_SIZE) {
			msg = "MediaFile is larger than the disk cap.";
		} else {
			msg = "An exception error occurred.";
		}

		return msg;
	}

	/**
	 * エラーコードを返す。
	 *
	 * @return エラーコード
	 */
	public int getCode() {
		return code;
	}

	/**
	 * エラーメッセージを返す。
	 * @return エラーメッセージ
	 */
	@Override
	public String getMessage() {
		// Returns this class's own message field. The text is never passed to the Exception
		// superclass, so this override is what makes it visible through getMessage and toString.
		return this.message;
	}

	/**
	 * getAdnetworkName
	 * @return adnetworkName
	 */
	public String getAdnetworkName() {
		return this.adnetworkName;
	}

	/**
	 * getAdsourceId
	 * @return adsourceId
	 */
	public String getAdsourceId() {
		// Empty string unless the four-argument constructor supplied a value, which may itself be
		// null.
		return this.adsourceId;
	}
}
