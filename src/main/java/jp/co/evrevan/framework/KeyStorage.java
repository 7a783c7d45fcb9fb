/*
 * Keeps a key/value store in one file, encrypted with the MD5 digest of device plus cryptoKey as
 * key and the given iv. The constructor ends in refresh, which loads and decrypts the file, or
 * creates an empty store and writes it when no file exists. Each get and set takes the instance
 * lock and reloads the file first. set then writes the whole store back, choosing the external or
 * inner writer from the file path once at construction.
 */
package jp.co.evrevan.framework;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import jp.co.evrevan.framework.util.FrameworkUtility;

public class KeyStorage {
	
	private String filename;
	/**
	 * MD5 digest of the combined device and cryptoKey string, used as the cipher key for every
	 * read and write.
	 */
	private byte[] hash;
	private byte[] iv;
	/**
	 * Holds the combined device plus cryptoKey string, not the bare argument, and is handed to
	 * every PackSF2 created here.
	 */
	private String cryptoKey;
	private PackSF2 storage;
	private Context context;
	private boolean is_external;
	
	public KeyStorage(Context context, String filename, String cryptoKey, byte[] iv, String device) throws KeyStorageException
	{
		DLog.debug("filename: "+filename);
		// Device comes first, so device "D1" with cryptoKey "app" gives "D1app"; getBytes uses the
		// platform default charset.
		String key = device + cryptoKey;
		byte[] hash = FrameworkUtility.digestMD5(key.getBytes());
		
		this.is_external = FrameworkUtility.isExternalFilepath(filename);
		this.filename = filename;
		this.cryptoKey = key;
		this.iv = iv;
		this.hash = hash;
		this.context =context;

		// Runs last because it reads every field set above. For a missing file it also writes a
		// new empty store, so constructing an instance leaves the file on disk.
		refresh();
	}
	
	public void clean() throws KeyStorageException
	{
		File file = FrameworkUtility.getFile(this.context, this.filename);
		// A missing file is not an error. The in-memory store is kept, and the next refresh
		// recreates an empty file.
		if(file.isFile()){
			if(file.delete() == false){
				throw new KeyStorageException("can't delete file "+this.filename);
			}
		}
	}
	
	public void refresh() throws KeyStorageException
	{
		File file = FrameworkUtility.getFile(this.context, this.filename);
		if( file.isFile() )
		{
			DLog.debug("load file: "+this.filename);
			byte[] filedata = null;
			try {
				// An IOException is only printed and leaves filedata null, so the null check below
				// turns it into a KeyStorageException.
				filedata = FrameworkUtility.readFiledata(file);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(filedata == null){
				throw new KeyStorageException("refresh error: can't read "+file.getAbsolutePath());
			}
			byte[] decryptedData = CryptoAES.decryptoData(filedata, hash, iv);
			if(decryptedData == null){
				// The subclass lets callers tell a decryption failure apart; KeyStorageManager
				// rotates the file and retries on it.
				throw new KeyStorageDecryptoException("refresh error: decrypto data failed "+file.getAbsolutePath());
			}
			PackSF2 obj = new PackSF2(this.cryptoKey);
			if(obj.parsePackdata(decryptedData) == false){
				throw new KeyStorageException("refresh error: pack data loading failed "+file.getAbsolutePath());
			}
			// Assigned only after a successful parse, so any exception above keeps the previous
			// in-memory store.
			this.storage = obj;
		}
		else
		{
			this.storage = new PackSF2(this.cryptoKey);
			this.write();
		}
	}
	
	public void write() throws KeyStorageException
	{
		// Guards against a call before refresh has assigned a store.
		if(this.storage == null){
			return;
		}
		DLog.debug("write store to "+this.filename);
		try {
			boolean result_write = false;
		
			if(is_external){
				result_write = FrameworkUtility.writeExtralFiledata(this.filename, 
						CryptoAES.encryptoData(this.storage.PutFiles(), hash, iv));
			}
			else{
				result_write = FrameworkUtility.writeInnerFiledata(this.context, this.filename, 
						CryptoAES.encryptoData(this.storage.PutFiles(), hash, iv));
			}
			DLog.debug( "is_external: "+is_external+" write file: "+result_write);
			// Success needs both a true result from the writer and a regular file present at the
			// path afterwards.
			if(!result_write
					|| !FrameworkUtility.getFile(this.context, this.filename).isFile()){
			
				throw new KeyStorageException("write error: no create file "+this.filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new KeyStorageException("write error: IOException", e);
		} catch (ThreadSleepException e) {
			e.printStackTrace();
			throw new KeyStorageException("write error: ThreadSleepException", e);
		}
	}
	
	public void set(String key, String value) throws KeyStorageException
	{
		synchronized(this){
			// Reloading before adding means entries written to the same file by other instances
			// are not overwritten by a stale copy. The lock only covers this instance.
			this.refresh();
			DLog.debug("set "+key);
			this.storage.addFile(key, value);
			this.write();
		}
	}
	
	public String get(String key) throws KeyStorageException
	{
		synchronized (this) {
			// Every lookup rereads and decrypts the file.
			this.refresh();
			return this.storage.getPackDataString(key);
		}
	}
	
	public String getFilename(){
		return this.filename;
	}
	
	/**
	 * Keyを別に指定して、そのKeyStorageへコンテンツをコピー
	 * @param toKeystorage コピー先
	 * @throws KeyStorageException 
	 */
	public void copyTo(KeyStorage toKeystorage) throws KeyStorageException{
		// Uses this instance's current in-memory store without a refresh and without the lock. The
		// target then writes and reloads, so its memory matches its file.
		this.storage.copyTo(toKeystorage.storage);
		toKeystorage.write();
		toKeystorage.refresh();
	}
}
