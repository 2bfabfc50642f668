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

public final class Settings2 {
	public boolean debug=false;;
	private boolean ready=true;
	public byte mode=3;
	public boolean enabled=true;
	public short retries=4;
	public boolean autoSave=true;
	public boolean notify=true;
	public short timeout=20;
	/**
	 * The default depends on AppConfig.isLowMemory(); resetDefaults uses the same default.
	 */
	public boolean showImages=AppConfig.isLowMemory();
	public boolean confirmExit=true;
	private static Settings2 instance=null;
	
	public static Settings2 getInstance() {
		if(instance == null) {
			instance = new Settings2();
		}
		return instance;
	}
	private Settings2() {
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
				boolean validFlag = stream.readBoolean();
				valid = validFlag;
				int fontIdx = stream.readInt();
				// Font indexes above 2 fall back to 0.
				AppConfig.fontIndex = (fontIdx > 2)?(byte)0:(byte)fontIdx;
				mode = stream.readByte();
				debug = stream.readBoolean();
				enabled = stream.readBoolean();
				boolean hintEnabled=stream.readBoolean();
				UiRenderer.setHintEnabled(hintEnabled);
				ready=stream.readBoolean();
				autoSave=stream.readBoolean();
				notify=stream.readBoolean();
				retries = stream.readShort();
				timeout = stream.readShort();
				boolean strictMode = stream.readBoolean();
				AppConfig.setStrictMode(strictMode);
				showImages = stream.readBoolean();
				confirmExit = stream.readBoolean();
				AppConfig.autoUpdate = stream.readBoolean();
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
		mode=3;
		enabled=true;
		notify=true;
		autoSave=true;
		retries=4;
		UiRenderer.setHintEnabled(true);
		ready=true;
		debug=false;
		timeout=20;
		showImages=AppConfig.isLowMemory();
		confirmExit=true;
		AppConfig.autoUpdate=true;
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
			dos.writeByte(mode);
			dos.writeBoolean(debug);
			dos.writeBoolean(enabled);
			dos.writeBoolean(UiRenderer.getHintEnabled());
			dos.writeBoolean(ready);
			dos.writeBoolean(autoSave);
			dos.writeBoolean(notify);
			dos.writeShort(retries);
			dos.writeShort(timeout);
			dos.writeBoolean(AppConfig.isStrictMode());
			dos.writeBoolean(showImages);
			dos.writeBoolean(confirmExit);
			dos.writeBoolean(AppConfig.autoUpdate);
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
	public final boolean isReady() {
		return this.ready;
	}
	public final void setReady(boolean ready) {
		this.ready = ready;
	}
	public final void setDebug(boolean debug) {
		this.debug = debug;
	}
}
