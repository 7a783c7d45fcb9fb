/*
 * Lazily builds and caches three KeyStorage instances: shared, private internal, and private
 * external. Each is created under its own static lock. Private store files are named by the hex
 * MD5 of package name plus device. When that file is absent but one named by the MD5 of the
 * package name alone exists, the old contents are copied into the new file. Construction rotates a
 * file that fails to decrypt and retries. setSharedKeychain must succeed before
 * getSharedKeystorage.
 */
package jp.co.evrevan.framework;

import java.io.File;

import jp.co.evrevan.framework.util.FrameworkUtility;

public class KeyStorageManager {
	private KeyStorage sharedKeyStorage;
	private KeyStorage privateKeyStorage;
	private KeyStorage privateExternalKeyStorage;
	
	/**
	 * These locks are static, so all manager instances serialize on them even though the guarded
	 * fields belong to each instance.
	 */
	private static final Object sync_sharedKeyStorage = new Object();
	private static final Object sync_privateKeyStorage = new Object();
	private static final Object sync_privateExternalKeyStorage = new Object();
	
	public void setSharedKeychain(MobaFrameworkLib lib,
			String packageName, String prefix, String storeMode, String device)
	{
		synchronized (sync_sharedKeyStorage) {
			if(this.sharedKeyStorage == null){
				try {

					
					// Any mode other than "private", including null, uses an external shared file.
					if("private".equals(storeMode) == false)
					{
						String filepath = lib.getExternalSharedStoragePath();
						// The file name is the hex MD5 of packageName, prefix, storeMode and
						// device joined.
						String filename = 
							FrameworkUtility.hexString_old(FrameworkUtility.digestMD5(packageName+prefix+storeMode+device));
						
						byte[] digest = FrameworkUtility.digestMD5(prefix+storeMode+device);
						
						// The iv is the MD5 of prefix, storeMode and device. packageName becomes
						// cryptoKey, so the cipher key is MD5 of device plus packageName.
						byte[] iv = digest;
						DLog.debug("load shared key storage: "+filepath+"/"+filename);
						this.sharedKeyStorage = new KeyStorage(lib.getContext(), 
								filepath+"/"+filename, packageName, iv, device);
					}
					else{
						DLog.debug("load shared key storage: private keychain storage");
						this.sharedKeyStorage = this.getPrivateKeystorage(lib, device);
					}

				} catch (KeyStorageException e) {
					e.printStackTrace();
					// The field stays null, so getSharedKeystorage throws until a later call
					// succeeds.
					this.sharedKeyStorage = null;
				}
			}
		}
	}

	public KeyStorage getSharedKeystorage(MobaFrameworkLib lib)
	{
		// Read without taking the lock.
		if(this.sharedKeyStorage == null){
			throw new IllegalStateException("shared key not set");	
		}

		return this.sharedKeyStorage;
	}
	
	public KeyStorage getPrivateKeystorage(MobaFrameworkLib lib, String device)
	{
		synchronized(sync_privateKeyStorage){
			if(this.privateKeyStorage == null){
				// An empty path prefix gives a bare file name, which FrameworkUtility.getFile
				// resolves with the context. A null result leaves the field null, so the next call
				// retries.
				this.privateKeyStorage = createPrivateKeyStorage(lib, "", device);
			}
		}
		return this.privateKeyStorage;
	}
	
	public KeyStorage getPrivateExternalKeystorage(MobaFrameworkLib lib, String device)
	{
		synchronized(sync_privateExternalKeyStorage){
			if(this.privateExternalKeyStorage == null){
				this.resetPrivateExternalKeystorage(lib, device);
			}
		}
		return this.privateExternalKeyStorage;
	}
	
	public void resetPrivateExternalKeystorage(MobaFrameworkLib lib, String device){
		// Replaces the field unconditionally and without taking the lock.
		this.privateExternalKeyStorage = createPrivateKeyStorage(lib, lib.getExternalStoragePath()+"/", device);
	}

	
	/**
	 * Returns null whenever a KeyStorageException escapes.
	 */
	private KeyStorage createPrivateKeyStorage(MobaFrameworkLib lib, String path, String device){
		String packagename;
		
		
		try {
			packagename = lib.getContext().getPackageName();

			// This digest serves both as the file name and as the iv.
			byte[] hash = FrameworkUtility.digestMD5( (packagename+device).getBytes() );
			
			String storefile = path + FrameworkUtility.hexString_old(hash);
			
			File fstorefile = FrameworkUtility.getFile(lib.getContext(), storefile);
			
			//ファイルがなければ移行処理に突入してみる
			boolean do_migration = false;
			if(fstorefile.isFile() == false) do_migration = true;
			
			//新規処理で初めて生成された場合
			if(do_migration){
				byte[] hash_old = FrameworkUtility.digestMD5( (packagename).getBytes() );
				//旧ファイルがある場合は移行する
				String storefile_old = path + FrameworkUtility.hexString_old(hash_old);
				File fstorefile_old = FrameworkUtility.getFile(lib.getContext(), storefile_old);
				if( fstorefile_old.isFile() == false
				  ){
					// Neither file exists, so a new empty store is created under the new name.
					return this.createKeyStorage(lib, storefile, lib.getContext().getPackageName(), hash, device);
				}
				
				DLog.debug("old file: "+storefile_old);
				
				//移行する
				KeyStorage ksOld = this.createKeyStorage(lib, storefile_old, lib.getContext().getPackageName(), hash_old, device);
				KeyStorage ksNew = this.createKeyStorage(lib, storefile,     lib.getContext().getPackageName(), hash, device);

				//コピー
				ksOld.copyTo(ksNew);
				
				return ksNew;
			}
			
			return this.createKeyStorage(lib, storefile, lib.getContext().getPackageName(), hash, device);
			
		}catch(KeyStorageException ex){
			ex.printStackTrace();
		}
		
		return null;
	}
	
	private KeyStorage createKeyStorage(MobaFrameworkLib lib, String storefile, String packagename, byte[] hash, String device)
		throws KeyStorageException
	{
		try{
			// The cryptoKey is the context's package name.
			return new KeyStorage(lib.getContext(), storefile, lib.getContext().getPackageName(), hash, device);
		}
		catch(KeyStorageDecryptoException ex){
			ex.printStackTrace();
			DLog.debug("rotate filename: "+storefile);
			// Construction is retried after rotation. It stops when it succeeds or when another
			// KeyStorageException propagates.
			FrameworkUtility.rotateStorageFile(lib.getContext(), storefile);
			return this.createKeyStorage(lib, storefile, lib.getContext().getPackageName(), hash, device);
		}
	}
	
}
