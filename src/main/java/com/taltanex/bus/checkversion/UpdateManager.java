package com.taltanex.bus.checkversion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import com.taltanex.bus.common.FormatUtil;
import com.taltanex.bus.domain.ServiceEntity;
import com.taltanex.bus.net.NetService;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the ticket service for the newest version and offers the download when it is newer.
 */
public class UpdateManager {

	// client name sent to the ticket service, as in BusService
	private static final String CLIENT_NAME = "YOUR_CLIENT_NAME";

	private Context mContext;

	private String reply;

	public UpdateManager(Context context) {
		mContext = context;
	}

	/**
	 * Returns 1 when the server has a newer version (the update dialog is shown), 2 when the reply
	 * cannot be read or there is no net, 3 when versionCode is the same or newer.
	 */
	public int checkUpdateInfo(int versionCode) {
		// the request runs off the calling thread, which waits for it
		Thread thread = new Thread() {
			@Override
			public void run() {
				reply = FormatUtil.fixXML(NetService.postData(new GetAppVersion(CLIENT_NAME)));
			}
		};
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			return 2;
		}

		String code = null;
		String url = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(reply));
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					if (parser.getName().equals("VersionCode")) {
						code = parser.nextText();
					} else if (parser.getName().equals("Url")) {
						url = parser.nextText();
					}
				}
				type = parser.next();
			}
		} catch (Exception e) {
			return 2;
		}

		int newest = FormatUtil.strToInt(code, -1);
		if (newest < 0 || url == null) {
			return 2;
		}
		if (newest <= versionCode) {
			return 3;
		}
		showNoticeDialog(url);
		return 1;
	}

	private void showNoticeDialog(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage("发现新版本，是否现在下载？");
		builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * The GetAppVersion request; the reply holds Version/VersionCode and Version/Url.
	 */
	private static class GetAppVersion implements ServiceEntity {
		private String accessSource;

		GetAppVersion(String accessSource) {
			this.accessSource = accessSource;
		}

		@Override
		public String getPostXML() {
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetAppVersion xmlns=\"http://tempuri.org/\"><AccessSource>%1$s</AccessSource></GetAppVersion></soap:Body></soap:Envelope>";
			return String.format(xml, accessSource);
		}

		@Override
		public String getActionName() {
			return "GetAppVersion";
		}
	}
}
