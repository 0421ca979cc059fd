/*
 * Performs HTTPS GET requests with configurable timeouts and retries, and keeps the last status
 * code and response body on the instance. Callers chain the setters, with setUrl first since it
 * also fetches the logger. They then call execute, which repeats executeRequest up to retryCount +
 * 1 times, and afterwards read getResponseCode and getResponseBody. Connection failures surface as
 * GNSException with ERR_NETWORK_ERROR, thrown without a throws clause.
 */
package jp.co.privonia.gnadsdk.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.internal.util.SslConnect;

public class GNSHttpConnection {
	private String url;	//リクエスト先のurl
	private GNAdLogger logger;
	private String contentType = "application/json; charset=UTF-8"; //コンテンツ-タイプ
	private int connectTimeout = 5000; //サーバ接続用タイムアウト時間(5秒)
	private int readTimeout = 2000; //サーバからの読み込み用のタイムアウト(2秒)
	private int responseCode = 0;	//レスポンスコード
	private String responseBody = "";	//レスポンスボディ(レスポンスの中身)

	/**
	 * Extra attempts after the first: 0 means a single attempt, 2 means up to three.
	 */
	private int retryCount = 0;	//リトライ回数

	public GNSHttpConnection setUrl(String url) {
		this.url = url;
		logger = GNAdLogger.getInstance();
		return this;
	}

	public GNSHttpConnection setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public GNSHttpConnection setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public GNSHttpConnection setRetryCount(int retryCount) {
		this.retryCount = retryCount;
		return this;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public GNSHttpConnection setUserAgent(String userAgent){
		// Sets the JVM-wide http.agent property, so it affects every later URL connection in the
		// process, not only this instance.
		System.setProperty( "http.agent" ,userAgent );
		return this;
	}

	public String getResponseBody() {
		return this.responseBody;
	}

	/**
	 * リクエストの実行
	 * @return HTTP200でレスポンスを読み込めた場合true
	 */
	private boolean executeRequest() throws GNSException {
		HttpsURLConnection conn = null;
		BufferedReader reader = null;
		try{
			URL deliverUrl = new URL(url);
			conn = (HttpsURLConnection) deliverUrl.openConnection();
			conn.addRequestProperty("Content-Type", contentType);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);

			//自己証明
			if(url.startsWith("https://other.adserver.example")) {
				conn = SslConnect.useDefaultTrustManagers(conn);
			}

			conn.connect();
			responseCode = conn.getResponseCode();
			// On a non-200 status the body is not read, so responseBody keeps the value from any
			// earlier successful request.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				//HTTP200を返さない場合はfalseを返す
				return false;
			}
			InputStream is = conn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));

			StringBuilder sb = new StringBuilder();
			String si;
			// readLine drops line terminators, so a multi-line body is stored joined without
			// newlines; the reader uses the platform default charset.
			while ((si = reader.readLine()) != null) {
				sb.append(si);
			}
			this.responseBody = sb.toString();
			return true;
		} catch(SocketTimeoutException e) {
			logException(e);
			throw new GNSException(GNSException.ERR_NETWORK_ERROR);
		} catch (IOException e) {
			logException(e);
			throw new GNSException(GNSException.ERR_NETWORK_ERROR);
		} catch(Exception e) {
			logException(e);
			throw new GNSException(GNSException.ERR_NETWORK_ERROR);
		}
		finally{
			// An exception thrown from this finally block replaces the try block's return value or
			// exception.
			try{
				if(reader != null){
					reader.close();
				}
				if(conn != null){
					conn.disconnect();
				}
			} catch(IOException e){
				logException(e);
				throw new GNSException(GNSException.ERR_NETWORK_ERROR);
			} catch(Exception e){
				logException(e);
				throw new GNSException(GNSException.ERR_NETWORK_ERROR);
			}
		}
	}

	/**
	 * リクエストを実行し、失敗した場合はretryCount回までリトライする
	 * @return リクエストに成功した場合true、statuscode 200 以外の場合false
	 */
	public boolean execute() {
		GNSException connException = null;
		// retryCountでネットワークエラーに限ってリトライする
		for(int i = 0; i <= retryCount; i++) {
			try {
				// A non-200 result does not end the loop, so it is retried the same way as a
				// network error. With retryCount 1, a timeout followed by a 404 throws the stored
				// timeout exception, while two 404s return false.
				boolean ret = this.executeRequest();
				if(ret){
					// リクエストに成功した場合はループから抜ける
					return true;
				}
			}
			catch (GNSException e) {
				//リトライ
				connException = e;
			}
		}
		//リトライでも失敗した場合
		if(connException != null) {
			// GNSExceptionは宣言せずにそのまま投げる
			throw sneakyThrow(connException);
		}
		//statuscode 200 以外が返ってきた場合
		return false;
	}

	/**
	 * ログを出力。
	 * @param e
	 */
	private void logException(Exception e){
		// Writes the cause, the message and then every stack frame at debug-error level under one
		// tag; it relies on the logger fetched by setUrl.
		StackTraceElement[] element = e.getStackTrace();

		if(e.getCause() != null)
			logger.debug_e("GNSHttpConnection", "Error Causee: " + e.getCause());
		if(e.getMessage() != null)
			logger.debug_e("GNSHttpConnection", "Error Msg: " + e.getMessage());

		for(StackTraceElement ele : element){
			logger.debug_e("GNSHttpConnection", ele.toString());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original GNSException is rethrown
		// unchanged while T is inferred as RuntimeException. Callers of execute cannot catch
		// GNSException by name and must catch Exception to handle it.
		throw (T) thrown;
	}
}
