/*
 * Keeps application settings in a single shared instance that is stored as one record, 65537, in
 * RecordCache. load reads the fields in a fixed order, and save writes them back in that same
 * order, so the two must always change together. The first call to getInstance loads the stored
 * record; if that fails, the defaults are reset and saved at once. Some values are not kept in
 * this object but in AppConfig and UiRenderer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class UserSettings {
	public boolean fullScreen=false;
	private boolean standardKeys=true;
	public byte zoomLevel=3;
	public boolean pageCache=true;
	public short padding=4;
	public boolean sendCookies=true;
	public boolean notify=true;
	public short pageSize=20;
	/**
	 * The default depends on AppConfig.isLowMemory(); resetDefaults uses the same default.
	 */
	public boolean bufferedDrawing=AppConfig.isLowMemory();
	public boolean useAccounts=true;
	private static UserSettings instance=null;
	
	public static UserSettings getInstance() {
		if(instance == null) {
			instance = new UserSettings();
		}
		return instance;
	}
	private UserSettings() {
		// A missing record, an empty record or a record whose leading flag is false makes the
		// constructor reset the defaults, which also writes them to storage.
		if(!load()) {
			resetDefaults();
		}
	}
	private boolean load() {
		byte[] data = RecordCache.getInstance().getBytes(65537);
		boolean valid = false;
		if(data != null && data.length > 0) {
			DataInputStream stream=ByteUtil.createInputStream(data);
			try {
				// The leading flag decides the return value; save always writes true here.
				valid = stream.readBoolean();
				int fontIdx = stream.readInt();
				// Font indexes above 2 fall back to 0.
				AppConfig.fontIndex = (fontIdx > 2)?(byte)0:(byte)fontIdx;
				zoomLevel = stream.readByte();
				fullScreen = stream.readBoolean();
				pageCache = stream.readBoolean();
				UiRenderer.setShowClock(stream.readBoolean());
				standardKeys=stream.readBoolean();
				sendCookies=stream.readBoolean();
				notify=stream.readBoolean();
				padding = stream.readShort();
				pageSize = stream.readShort();
				AppConfig.setStrictMode(stream.readBoolean());
				bufferedDrawing = stream.readBoolean();
				useAccounts = stream.readBoolean();
				AppConfig.showKeyHints = stream.readBoolean();
			} catch (Exception e) {
			} finally {
				if(stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		return valid;
	}
	public final void resetDefaults() {
		AppConfig.fontIndex = 0;
		zoomLevel=3;
		pageCache=true;
		notify=true;
		sendCookies=true;
		padding=4;
		UiRenderer.setShowClock(true);
		standardKeys=true;
		fullScreen=false;
		pageSize=20;
		bufferedDrawing=AppConfig.isLowMemory();
		useAccounts=true;
		AppConfig.showKeyHints=true;
		save();
	}
	/**
	 * Writes fields in exactly the order load reads them. Write errors are ignored, and the record
	 * is then not updated.
	 */
	public final void save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeBoolean(true);
			dos.writeInt(AppConfig.fontIndex);
			dos.writeByte(zoomLevel);
			dos.writeBoolean(fullScreen);
			dos.writeBoolean(pageCache);
			dos.writeBoolean(UiRenderer.getShowClock());
			dos.writeBoolean(standardKeys);
			dos.writeBoolean(sendCookies);
			dos.writeBoolean(notify);
			dos.writeShort(padding);
			dos.writeShort(pageSize);
			dos.writeBoolean(AppConfig.isStrictMode());
			dos.writeBoolean(bufferedDrawing);
			dos.writeBoolean(useAccounts);
			dos.writeBoolean(AppConfig.showKeyHints);
			baos.flush();
			RecordCache.getInstance().putBytes(65537, baos.toByteArray(), true);
		} catch (Exception e) {
		} finally {
			try {
				dos.close();
			} catch (Exception e) {
				// ignore
			}
			try {
				baos.close();
			} catch (Exception e2) {
				// ignore
			}
		}
	}
	public final boolean isStandardKeys() {
		return this.standardKeys;
	}
	public final void setStandardKeys(boolean standardKeys) {
		this.standardKeys = standardKeys;
	}
	public final void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
}
