/*
 * Exchanges one encrypted "getLite" request per call with a server and applies the reply to
 * AppConfig and to RecordCache records. sendRequest stores the part mask in flags, fills a
 * LiteRequest with the fields each set bit needs, encrypts and wraps it, and posts it through the
 * communicator. Replies arrive in onResponse, which decodes a LiteResponse and dispatches on the
 * same flags: applyResponse for bit 1, applyServerList for bit 4, URL and message handling for bit
 * 2, and blob storage for bit 8. Because flags is shared, calling sendRequest again before a reply
 * changes how that reply is handled.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class SyncManager implements ResponseHandler
{
	private HttpCommunicator communicator;

	private GameCanvas view;

	private BrowserController notifier;

	/**
	 * Key of the latest sendRequest, starting at AppConfig.fontIndex; applyServerList passes it to
	 * AppConfig.setHomePage.
	 */
	private byte state;

	/** Bit mask of the parts requested by the last call to sendRequest. */
	private int flags;

	private RecordCache store;
	
	/**
	 * Set from serverName when a bit-2 reply has serverTime 1 or 2; cleared on code 0, on
	 * handleFailure and by clearUrl.
	 */
	public String currentUrl;
	
	/**
	 * True only while the last successful bit-2 reply had serverTime 2; reset before each such
	 * reply is examined.
	 */
	public boolean redirected;
	
	public static SyncManager instance;

	public SyncManager(GameCanvas view, HttpCommunicator communicator, BrowserController notifier)
	{
		this.state = AppConfig.fontIndex;
		this.store = RecordCache.getInstance();
		this.view = view;
		this.communicator = communicator;
		this.notifier = notifier;
		// Comes last, so the communicator receives this handler only after every field above is
		// set.
		communicator.post((byte) 2, this);
	}

	/**
	 * Serializes the list as a count followed by UTF strings and stores it
	 * in the records of the given list type (1 or 2).
	 */
	private void persistList(Vector names, int timestamp, int storeType)
	{
		// A null or empty list leaves the previously stored records and AppConfig values as they
		// were.
		if (names == null || names.size() == 0)
		{
			return;
		}

		byte[] bs;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);
		int n = names.size();
		int i;

		try
		{
			// Layout is a 4-byte count, then each name as writeUTF output with a 2-byte length
			// prefix; for example, ["a","bc"] becomes 00 00 00 02, 00 01 61, 00 02 62 63, which is
			// 11 bytes.
			dos.writeInt(n);
			for (i = 0; i < n; i++)
			{
				// A non-String element throws ClassCastException, which the IOException catch does
				// not handle; the finally block still closes the streams.
				dos.writeUTF((String) names.elementAt(i));
			}
			dos.close();
			// Nulling each stream after closing it makes the finally block close only the streams
			// an exception left open.
			dos = null;
			bs = bao.toByteArray();
			bao.close();
			bao = null;
			if (bs == null || bs.length <= 0)
			{
				return;
			}
			
			// Type 1 and type 2 each save the bytes and the timestamp under their own keys and
			// then update AppConfig in memory; any other type stores nothing.
			if (1 == storeType)
			{
				store.putBytes(524296, bs, true);
				store.putInt(524295, timestamp);
				AppConfig.setNextKeywords(names);
			}
			else if (2 == storeType)
			{
				store.putBytes(524298, bs, true);
				store.putInt(524297, timestamp);
				AppConfig.setTrustedHosts(names);
			}
		}
		catch (IOException ex)
		{
		}
		finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
				if (bao != null)
				{
					bao.close();
				}
			}
			catch (IOException ex)
			{
			}
		}
	}

	private void applyResponse(int retCode, LiteResponse resp)
	{
		String deviceId;
		long stime;
		// A non-zero code or a missing response skips every update below.
		if (retCode != 0 || resp == null)
		{
			return;
		}

		AppConfig.saveGuid(resp.authData);
		// An empty decoded string keeps the previous device id.
		deviceId = ByteUtil.decodeString(resp.cookie, 0, resp.cookie.length);

		if (deviceId != null && deviceId.length() != 0)
		{
			AppConfig.setDeviceId(deviceId);
			store.putCharArray(65540, deviceId.toCharArray());
		}

		// resultCode is taken as server seconds; for example, resultCode 1000 with a local clock
		// of 1000500 ms gives an offset of 500.
		stime = resp.resultCode * 1000L;
		AppConfig.clockOffset = System.currentTimeMillis() - stime;
		store.putLong(524307, AppConfig.clockOffset);
		AppConfig.setEngineUrls(9, resp.urls);
		AppConfig.setEngineUrls(10, resp.hosts);
		store.reopen();
		// While this record reads 0, the notifier is called once and the record is then set to 1,
		// so later replies skip the call.
		if (0 == RecordCache.getInstance().getInt(524308))
		{
			notifier.handleResult(0, StringTable.getText(241), Settings.userUrl);
			RecordCache.getInstance().putInt(524308, 1);
		}

		// Each of the three arrays replaces its fontData slot and its record only when it is
		// non-empty; sendRequest checks these same records to decide whether to send buildFontInfo
		// values.
		if (resp.pubKey != null && resp.pubKey.length > 0)
		{
			AppConfig.fontData[0] = resp.pubKey;
			store.putBytes(524303, resp.pubKey, true);
		}
		
		if (resp.dataBlob != null && resp.dataBlob.length > 0)
		{
			AppConfig.fontData[1] = resp.dataBlob;
			store.putBytes(524304, resp.dataBlob, true);
		}
		
		if (resp.signature != null && resp.signature.length > 0)
		{
			AppConfig.fontData[2] = resp.signature;
			store.putBytes(524305, resp.signature, true);
		}
	}

	private void applyServerList(int retCode, LiteResponse resp)
	{
		int n;
		String[] onames;
		String[] ourls;
		int i;
		if (retCode != 0 || resp == null)
		{
			return;
		}

		// The home page changes only when the server's version text differs from
		// AppConfig.homePageVersion and challenge bytes are present.
		if (resp.errorMsg != null && !resp.errorMsg.equals(AppConfig.homePageVersion) && resp.challenge != null && resp.challenge.length > 0)
		{
			AppConfig.setHomePage(state, resp.challenge, resp.errorMsg);
			notifier.applyData(resp.challenge);
		}

		if (resp.flagList != null && resp.flagList.size() != 0)
		{
			n = resp.flagList.size();
			onames = new String[n];
			ourls = new String[n];
			for (i = 0; i < n; i++)
			{
				onames[i] = (String) resp.configItems.elementAt(i);
				ourls[i] = (String) resp.flagList.elementAt(i);
				if (!ourls[i].startsWith("http://"))
				{
					ourls[i] = "http://" + ourls[i];
				}
			}
			
			AppConfig.setEngine(0, onames, ourls);
			AppConfig.saveState();
			store.putInt(524294, resp.pollInterval);
		}

		// dnsList is stored as list type 1 with maxBatch as its timestamp, and ipList as type 2
		// with ttl.
		persistList(resp.dnsList, resp.maxBatch, 1);
		persistList(resp.ipList, resp.ttl, 2);
		store.reopen();
	}

	public final void onResponse(HttpMessage req)
	{
		byte[] bs;
		int retCode;
		int len = 0;
		
		bs = req.getBody();
		if (bs == null || bs.length < 4)
		{
			return;
		}

		try
		{
			// The first four bytes give the packet length including themselves, so the copy starts
			// at offset 0; a length below 0 or beyond the body drops the reply.
			len = ByteUtil.readInt(bs, 0);
			if (len < 0 || len > bs.length)
			{
				return;
			}
			byte[] packet = new byte[len];
			System.arraycopy(bs, 0, packet, 0, len);
			JceDecoder decoder = new JceDecoder();
			decoder.setBuffer(packet);

			retCode = -1;
			LiteResponse liteResponse = null;
			// Only a leading result of 0 loads the LiteResponse and sets initState to 2; otherwise
			// retCode stays -1 and liteResponse stays null, which the handlers below treat as
			// failure.
			Integer result = (Integer) decoder.read(new Integer(-1), "");

			if (result != null && result.intValue() == 0)
			{
				retCode = result.intValue();
				liteResponse = (LiteResponse) decoder.read(new LiteResponse(), "stLiteRsp");
				AppConfig.initState = 2;
			}

			if ((flags & 1) == 1)
			{
				applyResponse(retCode, liteResponse);
			}

			if ((flags & 4) == 4)
			{
				applyServerList(retCode, liteResponse);
			}

			if ((flags & 2) == 2)
			{
				if (retCode != 0 || liteResponse == null)
				{
					handleFailure();
				}
				else
				{
					// skip is true only when bit 2 was the sole part requested.
					boolean skip = (flags == 2);
					redirected = false;
					// Code 3 becomes 1 when only bit 2 was requested and 0 otherwise; for example,
					// flags 6 with code 3 clears currentUrl without showing a message.
					if (3 == liteResponse.serverTime)
					{
						if (skip)
						{
							liteResponse.serverTime = 1;
						}
						else
						{
							liteResponse.serverTime = 0;
						}
					}
					if (liteResponse.serverTime == 0)
					{
						currentUrl = null;
						if (skip)
						{
							notifier.showMessage(
									StringTable.getText(156), 1,
									BrowserController.ALERT_KIND_WARNING);
						}
					}
					else if (liteResponse.serverTime == 1)
					{
						currentUrl = liteResponse.serverName;
						notifier.showMessage(liteResponse.serverDomain, 1, BrowserController.TAG_BOOKMARK);
					}
					else if(liteResponse.serverTime == 2)
					{
						redirected = true;
						currentUrl = liteResponse.serverName;
						notifier.showMessage(liteResponse.serverDomain, 1, BrowserController.TAG_LIMIT);
					}
					else if (skip)
					{
						handleFailure();
					}
					view.repaint();
				}

			}

			int slen;
			if ((flags & 8) == 8 && liteResponse != null)
			{
				slen = liteResponse.extraBlob.length;

				if (slen > 0)
				{
					// keep the blob only if enough storage remains and it fits the size limit for the screen
					boolean ok = false;
					int w = view.getWidth();
					int h = view.getHeight();
					if (store.getAvailableSize() - 30720 > slen && ByteUtil.canKeepLargeImages())
					{
						// A 240x320 screen has 76800 pixels, so its limit is 20480 bytes and a
						// 25000-byte blob is removed; rejected blobs are removed so that no
						// earlier blob remains.
						if (w * h <= 76800 && slen <= 20480)
						{
							ok = true;
						}
						else if (w * h > 76800 && slen <= 30720)
						{
							ok = true;
						}
					}
					if (ok)
					{
						store.putBytes(524310, liteResponse.extraBlob, true);
					}
					else
					{
						store.remove(524310);
					}
					// These values are saved whenever the blob is non-empty, even when the blob
					// itself was rejected; sendRequest reads region and zone back under bit 8.
					store.putInt(524311, liteResponse.reportInterval);
					store.putInt(524312, liteResponse.sampleCount);
					store.putInt(524313, liteResponse.statusFlag);
					store.putBytes(524314, liteResponse.region.getBytes("UTF-8"), true);
					store.putBytes(524315, liteResponse.zone.getBytes("UTF-8"), true);
				}
			}

			// Reached only when the reply parsed without an early return or an exception.
			view.wakeUp();
		}
		catch (Exception ex)
		{
		}
	}

	public void sendRequest(int parts, byte key)
	{
		LiteRequest msg;
		Cipher cipher;
		byte[] cipherBytes;
		byte[] bin;
		ByteStream buf;
		HttpMessage req;
		String timeText;
		// state and flags are set before the message is built, so the reply to this request is
		// read against these parts.
		this.state = key;
		try
		{
			flags = parts;

			msg = new LiteRequest();
			msg.flags = flags;
			msg.payload = AppConfig.getGuidBytes();
			msg.deviceId = AppConfig.qua;
			msg.appVersion = AppConfig.getVersionName();
			msg.language = AppConfig.getChannelId();
			msg.protocolVersion = AppConfig.pageLimit;
			msg.compressed = AppConfig.hasGuid;

			if ((parts & 1) == 1)
			{
				try
				{
					Random r = new Random();
					// each GUID byte is followed by a random byte before encryption
					byte[] guid = new byte[AppConfig.guidBytes.length << 1];
					for (int i = 0; i < AppConfig.guidBytes.length; i++)
					{
						guid[(i << 1)] = AppConfig.guidBytes[i];
						guid[(i << 1) + 1] = (byte) Math.abs(r.nextInt());
					}
					cipher = new Cipher();
					msg.sigBytes = cipher.encrypt(guid, AppConfig.checksumKey);
					msg.errorCode = 0;
					byte[] dat;
					// Font info is sent only for slots whose records, saved by applyResponse, are
					// missing or empty.
					if ((dat = store.getBytes(524303)) == null || dat.length == 0)
					{
						msg.extraData = AppConfig.buildFontInfo((byte) 0, (byte) 2, AppConfig.zoomLevel);
					}
					if ((dat = store.getBytes(524304)) == null || dat.length == 0)
					{
						msg.ticket = AppConfig.buildFontInfo((byte) 1, (byte) 2, AppConfig.zoomLevel);
					}
					if ((dat = store.getBytes(524305)) == null || dat.length == 0)
					{
						msg.sessionKey = AppConfig.buildFontInfo((byte) 2, (byte) 2, AppConfig.zoomLevel);
					}
				}
				catch (Exception ex)
				{
				}
			}

			if ((parts & 4) == 4)
			{
				try
				{
					state = key;
					// A key that differs from the saved font index clears the home page version
					// and its record, so userAgent below is sent empty.
					if (state != AppConfig.savedFontIndex)
					{
						AppConfig.homePageVersion = null;
						store.remove(524290);
					}
					msg.maxRetries = 3;
					// For example, a width of 240 and a glyph width of 12 give 2 * (239 / 12) =
					// 38; the byte cast wraps results above 127.
					msg.colorDepth = (byte) (2 * ((AppConfig.screenWidth - 1) / AppConfig.getWideGlyphWidth()));
					if (AppConfig.homePageVersion != null && AppConfig.homePageVersion.length() > 0)
					{
						msg.userAgent = AppConfig.homePageVersion;
					}
					else
					{
						msg.userAgent = "";
					}
					msg.screenWidth = AppConfig.screenWidth;
					msg.screenHeight = AppConfig.screenHeight;
					msg.fontSize = AppConfig.getWideGlyphWidth();
					msg.netType = AppConfig.zoomLevel;
					msg.wifiInfo = AppConfig.getFontData(AppConfig.fontIndex);
					msg.imageQuality = 3;
					// -1 marks a missing record and is sent as 0; the values come from the list-2
					// timestamp, pollInterval and the list-1 timestamp saved in applyServerList.
					msg.cellId = store.getInt(524297);
					if (-1 == msg.cellId)
					{
						msg.cellId = 0;
					}
					msg.lac = 1;
					msg.mcc = store.getInt(524294);
					if (-1 == msg.mcc)
					{
						msg.mcc = 0;
					}
					msg.mnc = store.getInt(524295);
					if (-1 == msg.mnc)
					{
						msg.mnc = 0;
					}
				}
				catch (Exception ex)
				{
				}
			}

			if ((parts & 8) == 8)
			{
				try
				{
					// Sends back the region and zone saved by onResponse under bit 8.
					msg.attachment = ByteUtil.decodeString(store.getBytes(524314));
					msg.attachmentType = ByteUtil.decodeString(store.getBytes(524315));

				}
				catch (Exception ex)
				{
				}
			}

			buf = new ByteStream();
			msg.writeTo(buf);

			// The serialized request is encrypted with sessionKey and wrapped with the current
			// seconds as the request id; a null or empty wrapper aborts without sending.
			cipher = new Cipher();
			cipherBytes = buf.toByteArray();
			cipherBytes = cipher.encrypt(cipherBytes, AppConfig.sessionKey);
			if ((bin = encodePacket("getLite", ByteUtil.nowSeconds(), "lite", "cb", cipherBytes)) == null || bin.length <= 0)
			{
				return;
			}
			timeText = String.valueOf(ByteUtil.nowSeconds());
			req = new HttpMessage(100, AppConfig.getEngineUrl(9), bin);

			req.method = "POST";
			req.priority = 5;
			req.addHeader("Content-Type", "application/multipart-formdata");
			req.retryable = true;
			req.authRequired = true;
			req.key = timeText;
			if (communicator != null)
			{
				communicator.sendRequest(req);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Returns null when any step throws, so callers must check the result.
	 */
	private static byte[] encodePacket(String svrName, int reqId, String funcName, String name, Object value)
	{
		byte[] bs;
		bs = null;
		try
		{
			JceDecoder packet = new JceDecoder();
			packet.setServantName(svrName);
			packet.setRequestId(reqId);
			packet.setFuncName(funcName);
			packet.put(name, value);
			bs = packet.toBytes();
		}
		catch (Exception ex)
		{
		}

		return bs;
	}

	private void handleFailure()
	{
		// Only a bit-2-only request shows the failure message; other masks leave the screen and
		// currentUrl unchanged.
		if (flags == 2)
		{
			notifier.showMessage(StringTable.getText(157), 3, BrowserController.ALERT_KIND_WARNING);
			view.repaint();
			currentUrl = null;
		}
	}
	
	public final void clearUrl()
	{
		currentUrl = null;
	}

	public final void onResponse(int retCode, HttpMessage req, String errorMsg)
	{
		// A failed full refresh (mask 15) resets initState to 0, a failed bit-2-only request
		// reports failure, and other masks are ignored.
		if (flags == 15)
		{
			AppConfig.initState = 0;
			return;
		}

		if (flags == 2)
		{
			handleFailure();
		}
	}

	public final void onResponse(int retCode, HttpMessage req, Vector response)
	{
	}

	public final void requestRefresh()
	{
		// initState stays 1 while the refresh is pending; a successful reply sets it to 2 and an
		// error reply sets it to 0.
		AppConfig.initState = 1;
		sendRequest(15, AppConfig.fontIndex);
	}

	public final void requestSync()
	{
		// Sends part 4 only when the current font index differs from the saved one.
		if (AppConfig.fontIndex == AppConfig.savedFontIndex)
		{
			return;
		}
		sendRequest(4, AppConfig.fontIndex);
	}
}
