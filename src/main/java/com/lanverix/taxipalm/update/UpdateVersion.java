/*
 * Checks a remote XML descriptor for a newer app version and, if the user agrees, downloads the
 * APK and launches its installation. update() runs parserXml off the UI thread; parserXml flattens
 * the parsed version, title and description into a "version:title:description" string, which
 * onPostExecute compares against the installed version code before offering a confirm dialog.
 * Confirming starts DownloadFileTask, which streams the APK to disk while driving progressDialog
 * and then either installs the file or deletes it. progressDialog, apkFile and tempFile are
 * instance fields written by the download task and read by installApk, cancel and the cleanup
 * paths.
 */
package com.lanverix.taxipalm.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Environment;

import com.lanverix.taxipalm.util.LoginData;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.PackageInfos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class UpdateVersion {
	
	private String xmlUrl;
	private String apkUrl;

	private int mLocalVersion;
	private int mServerVersion;
	private String apkFileName = null;
	/**
	 * When true, an up-to-date check stays silent instead of showing the "no new version" alert.
	 */
	private boolean isFirst = false;
	
	private Context context;
	private File apkFile, tempFile;
	private ProgressDialog progressDialog = null;
	private AsyncTask<String,Integer,String> asyncTask;
	private DownloadFileTask downloadFileTask;
	
	public UpdateVersion(Context context, String xmlUrl, String apkUrl, boolean isFirst) {
		this.context = context;
		this.xmlUrl = xmlUrl;
		this.apkUrl = apkUrl;
		this.isFirst = isFirst;
	}
	
	/**
	 * Creates and executes the AsyncTask, so it must be called on the UI thread.
	 */
	public void update() {
		asyncTask = new AsyncTask<String,Integer,String>() {

			@Override
			protected String doInBackground(String... url) {
				return parserXml(url[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				if(result != null && !"".equals(result)) {
					// 说明放在最后，其中的冒号不拆开
					String[] temp = result.split(":", 3);
					// For "3:Title:Fixes: a, b" the limit of 3 yields {"3", "Title", "Fixes: a,
					// b"}, so the description keeps its colons and the title at index 1 is not
					// used.
					mServerVersion = Integer.parseInt(temp[0]);
					String content = temp[2];
					mLocalVersion = PackageInfos.getCode(context);
						
					// Only a strictly higher server version prompts; an equal or lower version
					// falls through to the alert branch.
					if (mLocalVersion < mServerVersion) {
		    			Dialog.confirm(context,"立即更新","以后再说", content, new DialogInterface.OnClickListener() {
		    				
							@Override
							public void onClick(DialogInterface dialog, int which) {
								downloadFileTask = new DownloadFileTask(context);
								downloadFileTask.execute(new String[]{apkUrl});
							}
		    			});
					} else {
						if(!isFirst) {
							Dialog.alert(context,"暂时没有发现新版本，感谢您的关注");
						}
					}
				}
				super.onPostExecute(result);
			}
		};
		asyncTask.execute(new String[]{xmlUrl});
	}
	
	/**
	 * Returns null on any exception, or when the version is -1 or the title or description is
	 * empty, and a null result makes onPostExecute do nothing.
	 */
	private String parserXml(String urlString) {
		String result = null;
		InputStream inputStream = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance(); 
			// do not resolve external entities from the downloaded document
			try {
				// These calls have their own catch, so a parser that rejects these features still
				// goes on to parse.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SAXParser parser = spf.newSAXParser();
			UpdateHandler handler = new UpdateHandler();

			URL url = new URL(urlString);
			inputStream = url.openStream();
			
			parser.parse(inputStream, handler);
			
			Update update = handler.getUpdate();
			int serverVersion = update.getVersion();
			String serverTitle = update.getTitle();
			String serverContent = update.getDescription();
			if(serverVersion != -1 && !"".equals(serverTitle) && !"".equals(serverContent)) {
				result = String.format("%s:%s:%s", serverVersion, serverTitle, serverContent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(inputStream!=null) {
				try {inputStream.close();} catch (IOException e) {e.printStackTrace();}
			}
		}
		return result;
	}
	private class DownloadFileTask extends AsyncTask<String,Integer,Integer>{
		private Context context;
		DownloadFileTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, and the cancelable dialog
			// it shows also serves as the download's stop signal.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			AndroidHttpClient client = null;
			InputStream inputStream = null;
			FileOutputStream fos = null;
			// Starting at -1 means any failure before or during the transfer returns a value other
			// than 100, which makes onPostExecute delete the file.
			int progress = -1;
			try {
				client = AndroidHttpClient.newInstance("Android");
				if(client!=null) {
					HttpGet httpGet = new HttpGet(params[0]);
					HttpResponse response = client.execute(httpGet);
					if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
						HttpEntity entityTemp = response.getEntity();
						if(entityTemp != null) {
							long length = entityTemp.getContentLength();
							inputStream =  entityTemp.getContent();
							// Without mounted external storage, the APK goes under the app's data
							// directory; otherwise it goes in a "zxtx" folder on external storage,
							// which is created if missing.
							if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								apkFileName = String.format("%s%s%s", "/data/data/", context.getPackageName(), "/WorldPalm.apk");
							} else {
								String tempPath = String.format("%s%s", Environment.getExternalStorageDirectory(), "/zxtx/");
								apkFileName = String.format("%s%s", tempPath, "WorldPalm.apk");
								tempFile = new File(tempPath);
								if(!tempFile.exists()) {tempFile.mkdir();}
							}
							apkFile = new File(apkFileName);                         
							fos = new FileOutputStream(apkFile, false);
							byte[] data = new byte[1024];
							int count = 0;
							int len = -1;
							// Once the dialog is dismissed, the remaining bytes are read but not
							// written and progress stays below 100, so the partial file is deleted
							// afterwards.
							while((len=inputStream.read(data)) != -1) {
								if(progressDialog != null && progressDialog.isShowing()) {
									fos.write(data, 0, len);
									count += len;      
									// Multiplying by 100L keeps the product in long arithmetic, so
									// large files do not overflow; for example, length 2048 after
									// 1024 bytes gives 50, and an unknown length of -1 gives 0.
									progress = (int) (length > 0 ? count * 100L / length : 0);
									publishProgress(progress);//更新进度
									fos.flush();
								} else {
									// dialog closed: keep draining the stream without writing
									if(progressDialog != null) {publishProgress(0); }
								}
							}
							// 长度未知（如分块传输）：读完时对话框还在即下载完成
							if (length <= 0 && count > 0 && progressDialog != null && progressDialog.isShowing()) {
								// Without this step a chunked download would return 0 and be
								// deleted even though it completed.
								progress = 100;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// Closes the file, the response stream and the client in that order on every path,
				// including after an exception.
				close(client,inputStream,fos);
			}
			return progress;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread for each publishProgress value.
			progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			// Only an exact result of 100 installs; any other value removes the partial APK and
			// tries to remove its folder.
			if(result == 100) { 
				installApk();
			} else {
				if(apkFile != null && apkFile.exists()) { apkFile.delete(); }
				if(tempFile != null && tempFile.exists()) { tempFile.delete(); }
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			// Resets and closes the dialog and then removes any partial APK and its folder,
			// mirroring the failure branch of onPostExecute.
			if(progressDialog != null) {
				progressDialog.setProgress(0);
				progressDialog.dismiss();
			}
			if(apkFile != null && apkFile.exists()) { apkFile.delete(); }
			if(tempFile != null && tempFile.exists()) { tempFile.delete(); }
			super.onCancelled();
		}
	}
	
	private void close(AndroidHttpClient client, InputStream inputStream, OutputStream outputStream) {
		try {
			if(outputStream!=null) {outputStream.close();}
			if(inputStream!=null) {inputStream.close();}
			if(client!=null) {client.close();}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void installApk() {
		if((apkFile!=null)&&(apkFile.exists())) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+ apkFile.toString()), "application/vnd.android.package-archive");
			context.startActivity(intent);

			// After the installer is launched, the stored user info is cleared and the "isFirst"
			// flag in the "TaxiPalm" preferences is set back to true.
			LoginData.setUserInfo(context, "", "", null);
			SharedPreferences sharePreferences =  context.getSharedPreferences("TaxiPalm",Context.MODE_PRIVATE);
			SharedPreferences.Editor share = sharePreferences.edit();
			share.putBoolean("isFirst", true);
			share.commit();
		}
	}
	
	/**
	 * Only dismisses the dialog; a running download notices this in its read loop and stops
	 * writing.
	 */
	public void cancel() {
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
}
