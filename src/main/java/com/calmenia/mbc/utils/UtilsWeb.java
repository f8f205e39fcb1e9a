package com.calmenia.mbc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calmenia.mbc.gui.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Network helpers: connectivity test, file upload to the shop server and file download into the
 * app folder. Both transfers go through the shared Session._client and block the calling thread.
 */
public class UtilsWeb {

	private UtilsWeb() {
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) Session._context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Sends the local file as a multipart POST (part "uploaded_file", under its own file name) to
	 * the upload URL, which already carries its ?rep= folder. True when the server answers OK.
	 */
	public static boolean uploadFile(String url, String localPath) {
		File file = new File(localPath);
		if (!file.isFile()) return false;
		try {
			RequestBody body = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("check_mbc", "Y")
					.addFormDataPart("uploaded_file", file.getName(),
							RequestBody.create(file, MediaType.parse("application/octet-stream")))
					.build();
			Request request = new Request.Builder().url(url).post(body).build();
			try (Response response = Session._client.newCall(request).execute()) {
				return response.isSuccessful() && "OK".equals(response.body().string());
			}
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Downloads the URL into Session.getAppfolder()/fileName. True when the whole file was written.
	 */
	public static boolean downloadFileFromWeb(String url, String fileName) {
		Request request = new Request.Builder().url(url).get().build();
		try (Response response = Session._client.newCall(request).execute()) {
			if (!response.isSuccessful()) return false;
			File file = new File(Session.getAppfolder(), fileName);
			try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
}
