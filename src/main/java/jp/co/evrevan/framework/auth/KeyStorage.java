/*
 * Keeps string key-value pairs in one file, held in memory as a PackSF2. The packed bytes pass
 * through CryptoAES using a digest of ID + cryptoKey and the given IV. The constructor runs
 * refresh, which loads and decrypts the file or, when none exists, writes an empty pack. set and
 * get re-read the file under the object's lock, and set writes the whole pack back, so the file is
 * the state that calls share.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import jp.co.evrevan.framework.CryptoAES;
import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.KeyStorageDecryptoException;
import jp.co.evrevan.framework.KeyStorageException;
import jp.co.evrevan.framework.PackSF2;
import jp.co.evrevan.framework.ThreadSleepException;
import jp.co.evrevan.framework.util.FrameworkUtility;

/**
 * キー-値ペアを保存するクラス<br/>
 * <br/>
 *
 * 基本的にkeyとは文字列、valueとは文字列に変換されます。<br/>
 * ※int型などは呼び出し側で文字列に変換してください。logなどでtoStringを使うの同じ感じ。<br/>
 * <br/>
 *
 * 使い方<br/>
 *  <code>// ● 初期化処理(どこかで一回だけ)</code><br/>
 *  <code>// ・保存ストレージの初期化。</code><br/>
 *  <code>// 第1引数のContextオブジェクトより、内部フォルダの位置や外部フォルダの位置を特定する</code><br/>
 *  <code>KeyStorage store = new KeyStorage(アプリケーションまたはアクティビティのContext, "key.dat", "bazbar_key", null, "bazbar_id");</code><br/>
 *  <code></code><br/>
 *  <code>// ● データの保存 (key:より見つけやすい文字列, value:変更したい文字列)</code><br/>
 *  <code>store.set("key","value");</code><br/>
 *  <code></code><br/>
 *  <code>// ● データの復帰 (value="value")</code><br/>
 *  <code>String value = store.get("key");</code><br/>
 *  </br>
 *
 */
public class KeyStorage
{
	private Context context;

	// ファイル読み込みに必要なメンバ
	private boolean is_external = false;
	private String filename = "";
	/**
	 * Holds ID + cryptoKey, so both the file cipher key and the pack header key change with ID.
	 */
	private String cryptoKey = "";
	private byte[] iv = null;
	private byte[] hash = null;

	// ロード済みファイル
	private PackSF2 storage;

    /**
     * シンプルなキー保存・読み込み用クラス<br/>
     * <br/>
     *
     * 生成時にファイルを読み込み、ファイルが存在しない場合は新規に作成する。<br/>
     *
     * @param context
     * 保存先ストレージを取得するために必要なコンテキスト。
     * @param filename
     * 保存先ファイル名。相対パスはコンテキストの位置がルートになる
     * @param cryptoKey
     * 暗号化時の暗号化文字列
     * @param cryptoIV
     * 暗号化時に必要な初期化ベクトル
     * @param ID
     * 暗号化文字列と結合する文字列
     *
     * @throws KeyStorageException
     * 読み込み時、例外発生時
     */
	public KeyStorage(Context context, String filename, String cryptoKey, byte[] cryptoIV,String ID)
	throws KeyStorageException {
		DLog.debug("filename: " + filename + " / Device: " + ID);
		cryptoKey = ID + cryptoKey;
		byte[] hash = FrameworkUtility.digestMD5(cryptoKey.getBytes());

		this.is_external = FrameworkUtility.isExternalFilepath(filename);
		this.filename = filename;
		this.cryptoKey = cryptoKey;
		this.iv = cryptoIV;
		this.hash = hash;
		this.context = context;
			// Loading happens here, so a missing file is created and an unreadable one throws from
			// the constructor.
			refresh();
	}

	/**
	 * ファイルの削除を行う
	 * @throws KeyStorageException 削除時のエラー
	 */
	public void clean() throws KeyStorageException {
		File f;
			f = FrameworkUtility.getFile(context, filename);
		// A missing file is not an error; only a failed delete of an existing file throws.
		if ( f.isFile() == true ) {
			if ( f.delete() == false ) {
				throw new KeyStorageException("can't delete file " + filename);
			}
		}
	}

	/**
	 * ファイルの再ロードを行う。
	 * <br/>
	 * <br/>
	 *
	 * ファイルが存在しない場合は空のデータで作成する。
	 * @throws KeyStorageException 読み込み時のエラー
	 */
	public void refresh() throws KeyStorageException {
		// FIXME ファイルがなかったときの親ディレクトリも作っとく

		File file;
			file = FrameworkUtility.getFile(context, filename);
			if (file.isFile() == true ) {
				// ファイルが存在
				DLog.debug("load file: " + filename);
				byte[] encrypto_data = null;
				try {
					encrypto_data = FrameworkUtility.readFiledata(file);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A read IOException is only printed; the null result then surfaces as
				// KeyStorageException.
				if (encrypto_data == null) {
					throw new KeyStorageException("refresh error: can't read " + file.getAbsolutePath());
				}

				byte[] plane_data = CryptoAES.decryptoData(encrypto_data, hash, iv);
				if (plane_data== null) {
					// A separate exception type marks data that was read but could not be
					// decrypted with this hash and IV.
					throw new KeyStorageDecryptoException("refresh error: decrypto data failed " + file.getAbsolutePath());
				}

				// The new pack is swapped in only after parsing succeeds, so a failed refresh
				// keeps the previous storage.
				PackSF2 new_storage = new PackSF2(cryptoKey);
				if (new_storage.parsePackdata(plane_data) == false) {
					throw new KeyStorageException("refresh error: pack data loading failed " + file.getAbsolutePath());
				}

				storage = new_storage;

			} else {
				storage = new PackSF2(cryptoKey);
				// Saves the empty pack so the file exists for later refreshes.
				write();
			}
	}

	/**
	 * 再ロードされたデータを書き込む ({@link KeyStorage#refresh()})
	 */
	public void write() throws KeyStorageException {
		// FIXME ファイルがなかったときの親ディレクトリも作っとく
		if ( storage == null ) {
			return;
		}

		DLog.debug("write store to " + filename);
		try {
			boolean result = false;
			if ( is_external == true ) {
				result = FrameworkUtility.writeExtralFiledata(filename, CryptoAES.encryptoData(storage.PutFiles(), hash, iv));
			} else {
				result = FrameworkUtility.writeInnerFiledata(context, filename, CryptoAES.encryptoData(storage.PutFiles(), hash, iv));
			}

			DLog.debug("is_external: " + is_external + " write file: " + result);

			// Success needs both the writer's result and the file being found afterwards through
			// getFile.
			if ( result == false || FrameworkUtility.getFile(context, filename).isFile() == false) {
				throw new KeyStorageException("write error: no create file " + filename);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new KeyStorageException("write error: IOException", e);
		} catch (ThreadSleepException e) {
			e.printStackTrace();
			throw new KeyStorageException("write error: ThreadSleepException",e);
		}

	}

	/**
	 * 文字列のキーと文字列の値で保存を行う
	 * @param key 文字列の呼び出し文字列
	 * @param value 保存する文字列
	 */
	public void set(String key, String value) throws KeyStorageException {
		// Refreshing before adding keeps entries that another instance wrote to the file, instead
		// of overwriting them.
		synchronized (this) {
			refresh();
			DLog.debug( "set " + key);
			storage.addFile(key, value);

			write();
		}
	}

	/**
	 * キーに対する文字列の取得を行う
	 * @param key 値を取得したいキーの文字列
	 * @return 値の文字列を返す。存在しない場合は空の文字列を返す。
	 */
	public String get(String key) throws KeyStorageException  {
		// A missing key gives an empty string, built from the empty array getPackData returns.
		synchronized (this) {
			refresh();
			return storage.getPackDataString(key);
		}
	}

	/**
	 * 保存ストレージのファイル名を返す
	 * @return ファイル名を返す
	 */
	public String getFilename(){
		return filename;
	}

	/**
	 * 保存されているstorageのデータを別のストレージにコピーする
	 * @param dst コピー先ストレージオブジェクト
	 */
	public void copyTo(KeyStorage dst) throws KeyStorageException {
		// Copies this object's last loaded entries without refreshing, writes them under dst's key
		// and file, then reloads dst.
		storage.copyTo(dst.storage);
		dst.write();
		dst.refresh();
	}
}
