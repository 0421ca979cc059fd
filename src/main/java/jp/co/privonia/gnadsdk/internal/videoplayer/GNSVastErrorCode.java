/*
 * Translates the SDK's internal error codes into VAST error numbers for the [ERRORCODE] macro: a
 * VAST request error becomes 200, a media file request failure 402, a media file over the size
 * limit 403, and any other code 900.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * VASTエラーコードクラス
 *
 */
public class GNSVastErrorCode {

	public static final int GNS_ERROR_CODE_VAST_MEDIAFILE_BUSY = 200;

	public static final int GNS_ERROR_CODE_VAST_VIDEO_CACHE_FAILED = 402;

	public static final int GNS_ERROR_CODE_VAST_TOO_LARGE_VIDEO_FAILED = 403;

	public static final int GNS_ERROR_CODE_VAST_UNDEFINED = 900;

	/**
	 * VASTエラーコード変換
	 * @param inVpeError SDK内部のエラーコード
	 * @return VASTエラーコード
	 */
	public static final int toVastCode(int inVpeError) {
		if (GNSException.ERR_VAST_REQUEST == inVpeError) {
			return GNS_ERROR_CODE_VAST_MEDIAFILE_BUSY;
		}

		if (GNSException.ERR_MEDIA_FILE_REQUEST == inVpeError) {
			return GNS_ERROR_CODE_VAST_VIDEO_CACHE_FAILED;
		}

		if (GNSException.ERR_MEDIA_FILE_MAX_SIZE == inVpeError) {
			return GNS_ERROR_CODE_VAST_TOO_LARGE_VIDEO_FAILED;
		}

		return GNS_ERROR_CODE_VAST_UNDEFINED;
	}
}
