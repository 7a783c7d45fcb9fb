/*
 * Wraps three versioned UUID key managers (v1, v2 and v3) behind one interface and routes every
 * query and update to the last one in the array, the newest. Construction and each init overload
 * first set up all three managers with the same key material and then run upgrade. If the newest
 * manager has no private or shared file, upgrade copies that storage from the newest older manager
 * that has one. The JSON overloads parse the access key, shared key and service group, take a key
 * signature from the package name, and pass the results on to the managers.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;

import org.json.JSONException;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.KeyStorageException;

public class UuidManager implements IUuidManager{
	public MFAccessKeyData accessKey;
	public MFAccessKeyData sharedKey;
	public MFServiceGroup serviceGroup;
	/**
	 * Taken from the package name by getKeySignature and passed to sharedKey.getKeyData to get the
	 * shared key data given to the managers.
	 */
	public byte[] key_signature;

	/**
	 * Ordered oldest to newest: the last index is the active manager, and upgrade scans down from
	 * the one below it, so newer older versions win as sources.
	 */
	private IUuidManager[] managers;

	/**
	 * Returns null instead of throwing when any of the three JSON strings fails to parse, so
	 * callers must check the result.
	 */
	public static UuidManager createInstance(Context context, String access_key_json, String shared_key_json, String service_group_json, String packageName){
		try {
			return UuidManager.createInstance(context, MFAccessKeyData.FromJson(access_key_json), MFAccessKeyData.FromJson(shared_key_json), MFServiceGroup.FromJson(service_group_json), packageName);
		}
		catch (JSONException e) {
			DLog.error(e.getMessage());
			e.printStackTrace();
		}

		return null;
	}
	/**
	 * The public fields are set only after the constructor returns, so they are still null while
	 * upgrade runs inside it; upgrade does not read them.
	 */
	public static UuidManager createInstance(Context context, MFAccessKeyData access_key, MFAccessKeyData shared_key, MFServiceGroup service_group, String packageName){
		byte[] key_signature = MFAccessKeyData.getKeySignature(context, packageName);
		UuidManager manager = new UuidManager(
			context,
			access_key.key_crypt,
			access_key.getKeyIVByte(),
			service_group.service,
			service_group.accessGroup,
			shared_key.getKeyData(key_signature)
		);
		manager.accessKey = access_key;
		manager.sharedKey = shared_key;
		manager.serviceGroup = service_group;
		manager.key_signature = key_signature;

		return manager;
	}

	public UuidManager(Context context, String key_crypt, byte[] keyIV, String service, String accessGroup, String sharedKeyData) {
		// Fixed at three; a new version must be added at the end so that the newest stays last.
		this.managers = new IUuidManager[3];

		this.managers[0] = new jp.co.evrevan.framework.auth.v1.UuidManager(context, key_crypt, keyIV, service, accessGroup, sharedKeyData);
		this.managers[1] = new jp.co.evrevan.framework.auth.v2.UuidManager(context, key_crypt, keyIV, service, accessGroup, sharedKeyData);
		this.managers[2] = new jp.co.evrevan.framework.auth.v3.UuidManager(context, key_crypt, keyIV, service, accessGroup, sharedKeyData);

		this.upgrade();
	}

	/**
	 * Reports the newest manager only, which is also what upgrade checks before copying.
	 */
	public boolean isCompatiblePrivateKeyStorage() {
		return this.managers[this.managers.length - 1].isCompatiblePrivateKeyStorage();
	}
	public boolean isCompatiblePrivateExternalKeyStorage() {
		return this.managers[this.managers.length - 1].isCompatiblePrivateExternalKeyStorage();
	}
	public boolean isCompatibleSharedKeyStorage() {
		return this.managers[this.managers.length - 1].isCompatibleSharedKeyStorage();
	}
	/**
	 * Re-initialises every manager, not just the newest, because upgrade reads the older managers'
	 * found flags.
	 */
	public void init(Context context, String key_crypt, byte[] keyIV, String service, String accessGroup, String sharedKeyData) {
		for (IUuidManager m : this.managers) {
			m.init(context, key_crypt, keyIV, service, accessGroup, sharedKeyData);
		}
		this.upgrade();
	}

	/**
	 * On a parse error the error is logged and nothing is changed, so the fields and managers keep
	 * their earlier state.
	 */
	public void init(Context context, String access_key_json, String shared_key_json, String service_group_json, String packageName){
		try {
			this.init(context, MFAccessKeyData.FromJson(access_key_json), MFAccessKeyData.FromJson(shared_key_json), MFServiceGroup.FromJson(service_group_json), packageName);
		}
		catch (JSONException e) {
			DLog.error(e.getMessage());
			e.printStackTrace();
		}
	}
	public void init(Context context, MFAccessKeyData access_key, MFAccessKeyData shared_key, MFServiceGroup service_group, String packageName){
		byte[] key_signature = MFAccessKeyData.getKeySignature(context, packageName);
		this.accessKey = access_key;
		this.sharedKey = shared_key;
		this.serviceGroup = service_group;
		this.key_signature = key_signature;

		for (IUuidManager m : this.managers) {
			m.init(
				context,
				access_key.key_crypt,
				access_key.getKeyIVByte(),
				service_group.service,
				service_group.accessGroup,
				shared_key.getKeyData(key_signature)
			);
		}
		this.upgrade();
	}

	// バージョンアップ処理
	private void upgrade() {
		int idx = this.managers.length - 1;
		IUuidManager last_manager = this.managers[idx];

		// 自身にprivateがない場合、ソート上位であるv3以外のprivateを探して上書きする
		if (!last_manager.isFindPrivateFile() && !last_manager.isFindPrivateExternalFile()) {
			// Example: v3 has nothing, v2 has nothing, and v1 has a private file; i=1 finds no
			// source, then i=0 picks v1's storage, copies it and breaks.
			for (int i = idx - 1; i >= 0; i = i - 1) {
				KeyStorage storage = null;

				if (last_manager.isCompatiblePrivateKeyStorage() && this.managers[i].isFindPrivateFile()) {
					storage = this.managers[i].getPrivateKeyStorage();
				}

				// External storage is a source only when no internal storage was taken for this
				// version, so internal storage is preferred.
				if (last_manager.isCompatiblePrivateExternalKeyStorage() && storage == null && this.managers[i].isFindPrivateExternalFile()) {
					storage = this.managers[i].getPrivateExternalKeyStorage();
				}

				// One source fills every storage the newest manager supports, so an old private
				// file can seed both v3 private and private-external.
				if (storage != null) {
					try {
						if (last_manager.isCompatiblePrivateKeyStorage()) {
							storage.copyTo(last_manager.getPrivateKeyStorage());
						}
						if (last_manager.isCompatiblePrivateExternalKeyStorage()) {
							storage.copyTo(last_manager.getPrivateExternalKeyStorage());
						}
					}
					catch (KeyStorageException e) {
						DLog.error(e);
					}

					break;
				}
			}
		}

		// 自身にsharedがない場合、ソート上位であるv3以外のsharedを探して上書きする
		if (!last_manager.isFindSharedFile()) {
			for (int i = idx - 1; i >= 0; i = i - 1) {
				KeyStorage storage = null;

				if (last_manager.isCompatibleSharedKeyStorage() && this.managers[i].isFindSharedFile()) {
					storage = this.managers[i].getSharedKeyStorage();
				}

				if (storage != null) {
					try {
						if (last_manager.isCompatibleSharedKeyStorage()) {
							storage.copyTo(last_manager.getSharedKeyStorage());
						}
					}
					catch (KeyStorageException e) {
						DLog.error(e);
					}

					break;
				}
			}
		}
	}

	// getter
	public KeyStorage getPrivateKeyStorage() {
		return this.managers[this.managers.length - 1].getPrivateKeyStorage();
	}
	public KeyStorage getPrivateExternalKeyStorage() {
		return this.managers[this.managers.length - 1].getPrivateExternalKeyStorage();
	}
	public KeyStorage getSharedKeyStorage() {
		return this.managers[this.managers.length - 1].getSharedKeyStorage();
	}

	// ファイルが見つかっているかどうかの取得
	public boolean isFindPrivateFile() {
		return this.managers[this.managers.length - 1].isFindPrivateFile();
	}
	public boolean isFindPrivateExternalFile() {
		return this.managers[this.managers.length - 1].isFindPrivateExternalFile();
	}
	public boolean isFindSharedFile() {
		return this.managers[this.managers.length - 1].isFindSharedFile();
	}
	public boolean isFindUUIDFile() {
		return this.managers[this.managers.length - 1].isFindUUIDFile();
	}
	public boolean isFindSharedUUIDFile() {
		return this.managers[this.managers.length - 1].isFindSharedUUIDFile();
	}

	// UUID/SharedUUIDの取得
	public String getUUID() {
		return this.managers[this.managers.length - 1].getUUID();
	}
	public String getSharedUUID() {
		return this.managers[this.managers.length - 1].getSharedUUID();
	}

	// UUID/SharedUUIDをリセット・アクセスキーを新しく発行する
	public String resetUUID() {
		return this.managers[this.managers.length - 1].resetUUID();
	}
	public String resetSharedUUID() {
		return this.managers[this.managers.length - 1].resetSharedUUID();
	}

	// privateを更新する
	public void setUUID(String uuid) throws KeyStorageException {
		this.managers[this.managers.length - 1].setUUID(uuid);
	}
	// privateを更新する(エラーを無視する)
	public boolean setUUIDSafe(String uuid) {
		try {
			this.setUUID(uuid);
			return true;
		} catch (KeyStorageException e) {
			DLog.error(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	// sharedを更新する
	public void setSharedUUID(String uuid) throws KeyStorageException {
		this.managers[this.managers.length - 1].setSharedUUID(uuid);
	}
	// sharedを更新する(エラーを無視する)
	public boolean setSharedUUIDSafe(String uuid) {
		try {
			this.setSharedUUID(uuid);
			return true;
		} catch (KeyStorageException e) {
			DLog.error(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	// キャッシュのクリア
	public void clearCache() {
		// Clears only the newest manager's cache; the older managers keep theirs.
		this.managers[this.managers.length - 1].clearCache();
	}
}
