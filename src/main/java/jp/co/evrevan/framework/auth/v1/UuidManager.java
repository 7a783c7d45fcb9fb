/*
 * Derives an app UUID and a shared UUID and keeps them in encrypted KeyStorage files whose names
 * and IVs are hashes of the package name, a device key and configuration strings. The app UUID is
 * stored under the key "_app_uuid" in two stores, internal and external. Each store has a
 * new-scheme file name (package name plus device key) and an old-scheme name (package name only),
 * and an old-scheme file is migrated into a new-named store on first open. Paths, IVs, identifiers
 * and opened stores are memoized in fields, and clearCache resets them; init, which the
 * constructor calls, sets the inputs and clears the cache. getUUID falls back to getSharedUUID,
 * which creates and saves a random shared UUID under "_uuid" when the shared store holds none.
 */
package jp.co.evrevan.framework.auth.v1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.UUID;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.KeyStorageDecryptoException;
import jp.co.evrevan.framework.KeyStorageException;
import jp.co.evrevan.framework.auth.IUuidManager;
import jp.co.evrevan.framework.auth.KeyStorage;
import jp.co.evrevan.framework.util.FrameworkUtility;

public class UuidManager implements IUuidManager
{
	protected Context context;

	private String crypt_key = "";
	private byte[] iv = {};
	protected String service = "";
	/**
	 * The value "private" makes the shared store reuse the internal private store and file; any
	 * other value puts the shared file under external storage, in a directory named by service.
	 */
	private String access_group = "";
	/**
	 * Passed as the package-name argument of the shared KeyStorage and mixed into the shared file
	 * name.
	 */
	private String shared_key = "";

	/**
	 * Memoized identifiers: an empty string means "not computed yet", so each getter recomputes on
	 * the first call after clearCache.
	 */
	private String android_id = "";
	private String serial = "";
	private String device_key = "";
	private String package_name = "";
	private String uuid = "";
	private String shared_uuid = "";

	private String private_file_path = "";
	/**
	 * IV caches use null as "not derived yet"; path caches use the empty string.
	 */
	private byte[] private_iv = null;

	private String private_old_file_path = "";
	private byte[] private_old_iv = null;

	private String private_external_path = "";
	private String private_external_file_path = "";
	private byte[] private_external_iv = null;

	private String private_external_old_file_path = "";
	private byte[] private_external_old_iv = null;

	private String shared_path = "";
	private String shared_file_path = "";

	private KeyStorage private_key_storage = null;
	private KeyStorage private_external_key_storage = null;

	private KeyStorage shared_key_storage = null;
	/**
	 * Guards only the lazy creation of shared_key_storage in getSharedKeyStorage.
	 */
	private final Object sync_shared_key_storage = new Object();




	// コンストラクタ
	//
	public UuidManager( Context context,
		String crypt_key,
		byte[] iv,
		String service,
		String access_group,
		String shared_key )
	{
		init( context, crypt_key, iv, service, access_group, shared_key );
	}




	// 初期化
	//
	public void init( Context context,
		String crypt_key,
		byte[] iv,
		String service,
		String access_group,
		String shared_key )
	{
		this.context = context;

		this.crypt_key = crypt_key;
		this.iv = iv;
		this.service = service;
		this.access_group = access_group;
		this.shared_key = shared_key;

		// Clearing here discards paths, keys and stores derived from the previous context or keys,
		// so later getters rebuild them from the new arguments.
		clearCache();
	}




	// UUID ファイルが一つでも存在すれば true を返す
	//
	public boolean isFindUUIDFile() {
		// Checks new internal, old internal, new external, old external and then shared, returning
		// at the first hit. When access_group is "private" the shared path equals the new internal
		// path, so the last check repeats the first.
		if( FrameworkUtility.getFile(context, getPrivateFilePath() ).isFile() ) return true;  
		if( FrameworkUtility.getFile(context, getPrivateOldFilePath() ).isFile() ) return true;
		if( FrameworkUtility.getFile( context, getPrivateExternalFilePath() ).isFile() ) return true;
		if( FrameworkUtility.getFile( context, getPrivateExternalOldFilePath() ).isFile() ) return true;
		if( FrameworkUtility.getFile( context, getSharedFilePath() ).isFile() ) return true;
		return false;
	}




	// SharedUUID ファイルが存在すれば true を返す
	//
	public boolean isFindSharedUUIDFile() {
		if( FrameworkUtility.getFile( context, getSharedFilePath() ).isFile() ) return true;
		return false;
	}




	// キャッシュクリア
	//
	public void clearCache()
	{
		android_id = "";
		serial = "";
		device_key = "";
		package_name = "";
		uuid = "";
		shared_uuid = "";

		private_file_path = "";
		private_iv = null;

		private_old_file_path = "";
		private_old_iv = null;

		private_external_path = "";
		private_external_file_path = "";
		private_external_iv = null;

		private_external_old_file_path = "";
		private_external_old_iv = null;

		shared_path = "";
		shared_file_path = "";

		// Dropping the store references forces the next getter to reopen the files.
		private_key_storage = null;
		private_external_key_storage = null;
		shared_key_storage = null;
	}




	// private プライベートパス
	//
	private String getPrivatePath() {
		return "";
	}


	// private ファイルフルパス : 内部ストレージ ( 新仕様 )
	//
	private String getPrivateFilePath()
	{
		// The file name is the hex form of the IV, so whatever goes into the IV decides the name.
		if( private_file_path.equals("") ) {
			private_file_path = getPrivatePath() + FrameworkUtility.hexString_old( getPrivateIv() );
		}
		return private_file_path;
	}




	// private IV : 内部ストレージ ( 新仕様 )
	//
	private byte[] getPrivateIv()
	{
		if( private_iv == null ) {
			// MD5 of the package name concatenated with the device key. For package "a.b" and
			// device key "k" the digest input is "a.bk", so a change in Android ID or serial
			// yields a different file name.
			private_iv = FrameworkUtility.digestMD5( ( getPackageName() + getDeviceKey() ).getBytes() );
		}
		return private_iv;
	}




	// private ファイルフルパス ( 旧仕様 )
	//
	private String getPrivateOldFilePath()
	{
		if( private_old_file_path.equals("") ) {
			private_old_file_path = getPrivatePath() + FrameworkUtility.hexString_old( getPrivateOldIv() );
		}
		return private_old_file_path;
	}




	// private IV ( 旧仕様 )
	//
	private byte[] getPrivateOldIv()
	{
		if( private_old_iv == null ) {
			// Reads the package_name field directly. The callers in this class compute the
			// new-scheme path first, which fills the field through getPackageName.
			private_old_iv = FrameworkUtility.digestMD5( package_name.getBytes() );
		}
		return private_old_iv;
	}




	// private パス : 外部ストレージ
	//
	protected String getPrivateExternalPath()
	{
		if( private_external_path.equals("") ) {
			// External storage root plus a directory named after the package, ending in "/" so
			// that a file name can be appended directly.
			private_external_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName() + "/";
		}
		return private_external_path;
	}




	// private ファイルフルパス : 外部ストレージ ( 新仕様 )
	//
	private String getPrivateExternalFilePath()
	{
		if( private_external_file_path.equals("") ) {
			private_external_file_path = getPrivateExternalPath() + FrameworkUtility.hexString_old( getPrivateExternalIv() );
		}
		return private_external_file_path;
	}




	// private IV : 外部ストレージ ( 新仕様 )
	//
	private byte[] getPrivateExternalIv()
	{
		if( private_external_iv == null ) {
			// Same input as the internal IV, so both new-scheme files have the same name in
			// different directories.
			private_external_iv = FrameworkUtility.digestMD5( ( getPackageName() + getDeviceKey() ).getBytes() );
		}
		return private_external_iv;
	}




	// private ファイルフルパス : 外部ストレージ ( 旧仕様 )
	//
	private String getPrivateExternalOldFilePath()
	{
		if( private_external_old_file_path.equals("") ) {
			private_external_old_file_path = getPrivateExternalPath() + FrameworkUtility.hexString_old( getPrivateExternalOldIv() );
		}
		return private_external_old_file_path;
	}




	// private IV : 外部ストレージ ( 旧仕様 )
	//
	private byte[] getPrivateExternalOldIv()
	{
		if( private_external_old_iv == null ) {
			private_external_old_iv = FrameworkUtility.digestMD5( package_name.getBytes() );
		}
		return private_external_old_iv;
	}




	// 共通パス
	//
	protected String getSharedPath()
	{
		if( shared_path.equals("") ) {
			// Calling equals on the literal also handles a null access_group, which falls into the
			// external branch.
			if( "private".equals( access_group ) ) {
				// 内部ストレージ
				shared_path = getPrivatePath();
			}else {
				// 外部ストレージ
				shared_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + service + "/";
			}
		}
		return shared_path;
	}




	// 共通ファイルフルパス : SharedKeyStorage 用
	//
	private String getSharedFilePath()
	{
		if( shared_file_path.equals("") ) {
			if( "private".equals( access_group ) ) {
				// 内部ストレージ(private)の参照先は、鍵チェーンと同じ位置を参照する
				shared_file_path = getPrivateFilePath();
			} else {
				// The name hashes shared_key, service, access_group and the device key. The IV
				// built in getSharedKeyStorage leaves out shared_key, so the name and the IV
				// differ.
				shared_file_path = getSharedPath() + FrameworkUtility.hexString_old(FrameworkUtility.digestMD5( shared_key + service + access_group + getDeviceKey() ));
			}
		}
		return shared_file_path;
	}




	/*
	 * KeyStorage を生成する (失敗した場合はリトライする)
	 */
	private KeyStorage tryCreateKeyStorage( String storage_file_path, String package_name, byte[] iv, String device_key ) {
		// On either storage exception the file is rotated aside with rotateStorageFile, and the
		// same arguments are tried again. A file that cannot be decrypted is therefore treated as
		// absent, and a fresh store takes its place.
		try {
			return new KeyStorage( context, storage_file_path, package_name, iv, device_key );
		} catch( KeyStorageDecryptoException e ) {
			// 復号に失敗したファイルは無い物として扱う
			e.printStackTrace();
			DLog.debug( "rotate filename: " + storage_file_path );
			FrameworkUtility.rotateStorageFile(context, storage_file_path);
			return tryCreateKeyStorage( storage_file_path, package_name, iv, device_key );
		} catch( KeyStorageException e ) {
			e.printStackTrace();
			DLog.debug( "rotate filename: " + storage_file_path );
			FrameworkUtility.rotateStorageFile( context, storage_file_path );
			return tryCreateKeyStorage( storage_file_path, package_name, iv, device_key );
		}
	}




	// private 鍵 : 内部ストレージ
	//
	public KeyStorage getPrivateKeyStorage()
	{
		if( private_key_storage == null ) {
			try {
				// Migration happens only when the new-scheme file is missing and the old one
				// exists. The old store is opened, its contents are copied into a store at the new
				// path and IV, and the new store is the one kept.
				if (!FrameworkUtility.getFile(context, getPrivateFilePath()).isFile()) {
					if (FrameworkUtility.getFile(context, getPrivateOldFilePath()).isFile()) {
						DLog.debug( "old file: " + getPrivateOldFilePath() );
						private_key_storage = tryCreateKeyStorage(
								getPrivateOldFilePath(), getPackageName(), getPrivateOldIv(), getDeviceKey());
						KeyStorage temp = tryCreateKeyStorage(
								getPrivateFilePath(), getPackageName(), getPrivateIv(), getDeviceKey());
						private_key_storage.copyTo(temp);
						private_key_storage = temp;
					} else {
						private_key_storage = tryCreateKeyStorage(
								getPrivateFilePath(), getPackageName(), getPrivateIv(), getDeviceKey());
					}
				} else {
					private_key_storage = tryCreateKeyStorage(
					        getPrivateFilePath(), getPackageName(), getPrivateIv(), getDeviceKey());
				}
			} catch (KeyStorageException e) {
				e.printStackTrace();
				// A null result leaves the cache empty, so the next call tries to open the store
				// again.
				private_key_storage = null;
			}
		}
		return private_key_storage;
	}




	// private 鍵 : 外部ストレージ
	//
	public KeyStorage getPrivateExternalKeyStorage()
	{
		// Same new/old selection and migration as getPrivateKeyStorage, applied to the
		// external-storage paths.
		if( private_external_key_storage == null ) {
			try {
				if( !FrameworkUtility.getFile(context, getPrivateExternalFilePath() ).isFile() ) {
					if (FrameworkUtility.getFile(context, getPrivateExternalOldFilePath() ).isFile() ) {
						DLog.debug( "old file: " + getPrivateExternalOldFilePath() );
						private_external_key_storage = tryCreateKeyStorage(
								getPrivateExternalOldFilePath(), getPackageName(), getPrivateExternalOldIv(), getDeviceKey());
						KeyStorage temp = tryCreateKeyStorage(
								getPrivateExternalFilePath(), getPackageName(), getPrivateExternalIv(), getDeviceKey());
						private_external_key_storage.copyTo(temp);
						private_external_key_storage = temp;
					} else {
						private_external_key_storage = tryCreateKeyStorage(
								getPrivateExternalFilePath(), getPackageName(), getPrivateExternalIv(), getDeviceKey());
					}
				} else {
					private_external_key_storage = tryCreateKeyStorage(
					        getPrivateExternalFilePath(), getPackageName(), getPrivateExternalIv(), getDeviceKey());
				}
			} catch( KeyStorageException e ) {
				e.printStackTrace();
				private_external_key_storage = null;
			}
		}
		return private_external_key_storage;
	}




	// 共通鍵 : SharedKeyStorage
	//
	public KeyStorage getSharedKeyStorage()
	{
		// Only this getter is synchronized; getPrivateKeyStorage, called from inside the lock, has
		// no lock of its own.
		synchronized( sync_shared_key_storage ){
			if( shared_key_storage == null ) {
				try {
					if( "private".equals( access_group ) ){
						DLog.debug( "load shared key storage: private keychain storage" );

						// 内部ストレージ(private)の場合は、鍵チェーンと同じファイルを参照する
						shared_key_storage = getPrivateKeyStorage();
					}else{
						byte iv[] = FrameworkUtility.digestMD5( service + access_group + getDeviceKey() );
						DLog.debug( "load shared key storage: " + getSharedFilePath() );
						// Built directly rather than through tryCreateKeyStorage, so a failure
						// here is not retried with a rotated file; the catch leaves the field
						// null.
						shared_key_storage = new KeyStorage( context, getSharedFilePath(), shared_key, iv, getDeviceKey() );
					}
				} catch( KeyStorageException e ) {
					e.printStackTrace();
					shared_key_storage = null;
				}
			}
			return shared_key_storage;
		}
	}


	// private ファイルが存在すれば true を返す
	//
	public boolean isFindPrivateFile(){
		// Covers the internal store only, for both the new and old file names.
		if( FrameworkUtility.getFile(context, getPrivateFilePath() ).isFile() ) return true;
		if( FrameworkUtility.getFile(context, getPrivateOldFilePath() ).isFile() ) return true;
		return false;
	}




	// private_external ファイルが存在すれば true を返す
	//
	public boolean isFindPrivateExternalFile(){
		if( FrameworkUtility.getFile( context, getPrivateExternalFilePath() ).isFile() ) return true;
		if( FrameworkUtility.getFile( context, getPrivateExternalOldFilePath() ).isFile() ) return true;
		return false;
	}




	// shared ファイルが存在すれば true を返す
	//
	public boolean isFindSharedFile(){
		if( FrameworkUtility.getFile( context, getSharedFilePath() ).isFile() ) return true;
		return false;
	}




	// uuid を公開
	//
	public String getUUID()
	{
		// A cached non-empty value is returned without touching storage.
		if( isEmpty( uuid ) )
		{
			try {
				// External storage must be mounted even for the internal read. Otherwise the
				// exception is caught below, uuid stays empty and "" is returned.
				if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
					throw new KeyStorageException( "can't write external storage" );
				}else{
					KeyStorage private_key_storage = getPrivateKeyStorage();
					KeyStorage private_external_key_storage = null;
					String private_uuid = "";
					String private_external_uuid = "";

					// For a KeyStorage, isEmpty amounts to a null check.
					if( !isEmpty( private_key_storage ) ){
						private_uuid = private_key_storage.get( "_app_uuid" );
					}
					DLog.debug( "get uuid: " + private_uuid );
					DLog.debug( "    filename: " + ( isEmpty(private_key_storage) ? "(null)" : private_key_storage.getFilename() ) );

					// The external store is consulted only when the internal one has no value.
					// When the internal value exists, the external store is neither opened nor
					// updated.
					if( isEmpty( private_uuid ) )
					{
						private_external_key_storage = getPrivateExternalKeyStorage();
						if( !isEmpty( private_external_key_storage ) ){
							private_external_uuid = private_external_key_storage.get( "_app_uuid" );
						}
						DLog.debug( "    filename bkup: " + ( isEmpty(private_external_key_storage) ? "(null)" : private_external_key_storage.getFilename () ) );
						if( isEmpty( private_external_uuid ) ){

							// クライアントの保持している UUID も empty である場合、新しいuuidを生成し取得する。
							String shared_uuid = getSharedUUID();
							DLog.debug( "get shared uuid: " + shared_uuid );
							// When the shared UUID is also empty, the IllegalStateException is not
							// a KeyStorageException, so it escapes this method.
							if( !isEmpty( shared_uuid ) ){
								private_uuid = private_external_uuid = shared_uuid;
							} else {
								throw new IllegalStateException( "can't get UUID" );
							}
						}else{
							private_uuid = private_external_uuid;
						}

						// private と private_external の UUID レコードを統一する
						if( !isEmpty( private_key_storage ) ){
							private_key_storage.set( "_app_uuid", private_uuid );
						}
						if( !isEmpty( private_external_key_storage ) ){
							private_external_key_storage.set( "_app_uuid", private_external_uuid );
						}
						DLog.debug( "uuid reset " + private_uuid );
					}
					uuid = private_uuid;
				}
			} catch( KeyStorageException e ) {
				e.printStackTrace();
			}

			return uuid;
		}else{
			return uuid;
		}
	}




	// shared uuid を取得
	//
	public String getSharedUUID()
	{
		// Treats both null and the empty string as not yet loaded.
		if( shared_uuid == null || shared_uuid.equals( "" ) )
		{
			try {
				if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
					throw new KeyStorageException( "can't write external storage" );
				}else{
					KeyStorage shared_storage = getSharedKeyStorage();
					if( isEmpty( shared_storage ) ){
						throw new KeyStorageException( "can't create shared key storage" );
					}
					shared_uuid = shared_storage.get( "_uuid" );
					if( isEmpty( shared_uuid ) ){
						// resetSharedUUID assigns shared_uuid itself, so on return the field holds
						// the newly stored value, or "" if saving failed.
						resetSharedUUID();
					}
				}
			} catch( KeyStorageException e ) {
				e.printStackTrace();
				shared_uuid = "";
			}
		}
		return shared_uuid;
	}




	// uuid をリセット
	//
	public String resetUUID()
	{
		DLog.debug( "reset uuid" );
		DLog.debug( "old uuid : " + uuid );
		// A fresh random UUID replaces the cache. If saving fails, the cache is cleared and "" is
		// returned.
		uuid = UUID.randomUUID().toString();
		DLog.debug( "new uuid : " + uuid );
		try {
			setUUID( uuid );
		} catch( KeyStorageException e ) {
			e.printStackTrace();
			uuid = "";
		}
		return uuid;
	}




	// shared uuid をリセット
	//
	public String resetSharedUUID()
	{
		DLog.debug( "reset shared uuid" );
		DLog.debug( "old shared uuid : " + shared_uuid );
		// Same pattern as resetUUID, applied to the shared store and its "_uuid" key.
		shared_uuid = UUID.randomUUID().toString();
		DLog.debug( "new shared uuid : " + shared_uuid );
		try {
			setSharedUUID( shared_uuid );
		} catch( KeyStorageException e ) {
			e.printStackTrace();
			shared_uuid = "";
		}
		return shared_uuid;
	}




	// uuid を設定
	//
	public void setUUID( String uuid ) throws KeyStorageException
	{
		try {
			// Both stores must be available; the later calls return the cached instances opened by
			// this check.
			if( isEmpty( getPrivateKeyStorage() ) || isEmpty( getPrivateExternalKeyStorage() ) ){
				throw new KeyStorageException( "can't create key storage" );
			}
			getPrivateKeyStorage().set( "_app_uuid", uuid );
			getPrivateExternalKeyStorage().set( "_app_uuid", uuid );
		} catch( KeyStorageException e ) {
			e.printStackTrace();
			// Rethrows with a generic message, and the original exception is only printed.
			throw new KeyStorageException( "set uuid failed exception" );
		}
	}




	// shared uuid を設定
	//
	public void setSharedUUID( String uuid ) throws KeyStorageException
	{
		try {
			// getSharedKeyStorage runs twice, but the second call returns the cached instance.
			if( isEmpty( getSharedKeyStorage() ) ){
				throw new KeyStorageException( "can't create shared key storage" );
			}
			getSharedKeyStorage().set( "_uuid", uuid );
		} catch( KeyStorageException e ) {
			e.printStackTrace();
			throw new KeyStorageException( "set shared uuid failed exception" );
		}
	}




	// Android ID を取得
	//
	@SuppressLint("HardwareIds")
	private String getAndroidId()
	{
		if( android_id.equals("") ) {
			// Settings.Secure.ANDROID_ID is an app- and device-specific identifier; it is the
			// first part of the device key.
			android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			DLog.debug( android_id );
		}
		return android_id;
	}




	// シリアルナンバーを取得
	//
	@SuppressLint({"HardwareIds", "MissingPermission"})
	private String getSerial()
	{
		if (serial.equals("")) {
			// On API 29 and above the serial is always "unknown", so the device key then depends
			// only on the Android ID. API 28 with target 28 or higher needs READ_PHONE_STATE, and
			// older setups read Build.SERIAL.
			if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
				serial = "unknown";
			} else if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT && Build.VERSION_CODES.P <= context.getApplicationInfo().targetSdkVersion ) {
				// READ_PHONE_STATE が必要
				if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ){
					serial = Build.getSerial();
				} else {
					// ろぐ出力
					DLog.debug("permission not found : READ_PHONE_STATE");
					serial = "unknown";
				}
			} else {
				serial = Build.SERIAL;
			}
		}
		return serial;
	}




	// デバイスで一意の値を取得
	//
	private String getDeviceKey()
	{
		if( device_key.equals( "" ) ) {
			// Hex form of the SHA-1 of the Android ID concatenated with the serial. It feeds every
			// file name and IV, so changing either input makes the existing files unreachable
			// under the new names.
			device_key = FrameworkUtility.hexString_old( FrameworkUtility.digestSHA1( getAndroidId() + getSerial() ) );
		}
		return device_key;
	}




	// パッケージ名を取得
	//
	private String getPackageName()
	{
		if( package_name.equals( "" ) ) {
			package_name = context.getPackageName();
		}
		return package_name;
	}




	// オブジェクトが空かチェック
	//
	private static boolean isEmpty( Object object )
	{
		// True for null, the empty string or Boolean false. Any other object, such as a KeyStorage
		// or a non-empty string, counts as non-empty unless its own equals reports otherwise.
		return( ( object == null || object.equals( "" ) || object.equals( false ) ) ? true : false );
	}

	@Override
	public boolean isCompatiblePrivateKeyStorage(){
		// All three compatibility queries in this class return false without inspecting any
		// storage.
		return false;
	}

	@Override
	public boolean isCompatiblePrivateExternalKeyStorage(){
		return false;
	}

	@Override
	public boolean isCompatibleSharedKeyStorage(){
		return false;
	}
}
