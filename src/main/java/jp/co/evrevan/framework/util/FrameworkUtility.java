/*
 * Static helpers: little-endian packing of int and long into byte arrays and back, reading a whole
 * stream into bytes (files, internal storage, assets), locked file writes that write a temporary
 * file and then rename it into place, running a command and capturing its stdout, MD5 and SHA-1
 * digests as hex, Base64 wrappers, and checking a package's signing certificates against a Base64
 * SHA-1 string. Every read path ends in readData(InputStream, listener), and every write path ends
 * in the private writeFiledata(FileOutputStream, byte[]), which closes the stream it is given. The
 * class keeps no state between calls.
 */
package jp.co.evrevan.framework.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.evrevan.framework.ByteBuilder;
import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.ExternalStorageException;
import jp.co.evrevan.framework.FileLockException;
import jp.co.evrevan.framework.MakeDirectoryException;
import jp.co.evrevan.framework.ThreadSleepException;

/**
 * フレームワーク内ユーティリティ
 * 
 * ファイルの読み書き、アセットデータの読み込み、
 * シグネチャの照合、ダイジェストの計算などに使用
 */
public class FrameworkUtility {
	// int を リトルエンディアンの4byteに変換
	public static final byte[] int2byte_l(int value, byte[] bytes, int pos) {
		// A new 4-byte array is allocated when bytes is null, but pos is still used as the offset,
		// so pos must be 0 in that case; a caller-supplied array needs room for pos+4.
		if (bytes == null) bytes = new byte[4];
		for ( int i=0; i<4; i++ ) {
			// Byte i holds bits i*8 to i*8+7, lowest first, so 0x12345678 becomes 78 56 34 12; the
			// unsigned shift keeps negative values exact.
			bytes[pos + i] = (byte)( (value >>> (i*8)) & 0xff );
		}
		return bytes;
	}
	public static final byte[] int2byte_l(int value) {
		return int2byte_l(value, null, 0);
	}
	// long を リトルエンディアンの8byteに変換
	public static final byte[] long2byte_l(long value, byte[] bytes, int pos) {
		// Same rule as the int version: a null buffer needs pos 0, and a supplied buffer needs
		// room for pos+8.
		if (bytes == null) bytes = new byte[8];
		for ( int i=0; i<8; i++ ) {
			bytes[pos + i] = (byte)( (value >>> (i*8)) & 0xFF );
		}
		return bytes;
	}
	public static final byte[] long2byte_l(long value) {
		return long2byte_l(value, null, 0);
	}
	public static final int byte2int_l(byte[] bytes, int pos) {
		// Returns -1 when fewer than 4 bytes follow pos; FF FF FF FF also decodes to -1, so the
		// result alone does not show which case occurred.
		if (bytes == null || bytes.length < pos + 4) return -1;
		int v = 0;
		for ( int i=0; i<4; i++ ) {
			// The mask undoes sign extension, so byte 0x80 adds 128, not -128; the shifted bytes
			// never overlap, so the addition acts like OR.
			int av = bytes[pos + i] & 0xff;
			v += av << (i*8);
		}
		return v;
	}
	public static final int byte2int_l(byte[] bytes) {
		return byte2int_l(bytes, 0);
	}
	// 8byte int を long に変換
	public static final long byte2long_l(byte[] bytes, int pos) {
		if (bytes == null || bytes.length < pos + 8) return -1;
		long v = 0;
		for (int i = 0; i<8; i++) {
			// The byte is widened to long before the shift, because an int shift distance of 32 or
			// more wraps modulo 32.
			long bv = (((long) bytes[pos + i]) & 0xFF) << (i * 8);
			v += bv;
		}
		return v;
	}
	public static final long byte2long_l(byte[] bytes) {
		return byte2long_l(bytes, 0);
	}

	// byte [] の同値判定
	public static final boolean equalBytes(byte [] b1, byte [] b2) {
		// The same reference, including both arguments being null, counts as equal.
		if (b1 == b2)
			return true;
		// Exactly one null gives false before the length is read, so lengths are compared only
		// when both arrays exist.
		if ((b1 == null && b2 != null) || (b1 != null && b2 == null) ||
				b1.length != b2.length)
			return false;
		for (int i=0; i<b1.length; i++) {
			if (b1[i] != b2[i])
				return false;
		}
		return true;
	}

	// str2byte
	public static final byte [] str2byte(String s) {
		// A null string gives an empty array instead of an exception; otherwise bytes use the
		// platform default charset.
		if (s == null) return new byte[0]; // zero length
		return s.getBytes();
	}

	// デバッグ出力
	public static final void println(String str) {
		DLog.debug(str);
	}

	// デバッグ出力
	public static final void println(byte [] bytes) {
		DLog.debug(bytes);
	}

	/**
	 * filepathが外部ストレージのディレクトリ以下を示すか判定
	 *
	 * @param filepath
	 * @return
	 */
	public static boolean isExternalFilepath(String filepath) {
		// Plain string-prefix test on the unnormalized path; filepath must not be null.
		String base = Environment.getExternalStorageDirectory().getAbsolutePath();
		return filepath.startsWith(base);
	}

	/**
	 * 外部ストレージが読み書き可能か 
	 *
	 * @return
	 */
	public static boolean isWritableExternalStorage() {
		String state = Environment.getExternalStorageState();
		// "mounted" is the writable state, so a read-only mount or a missing medium returns false.
		if ("mounted".equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * 絶対パスならそのファイル、それ以外は内部ストレージのファイルを返す
	 *
	 * @param context
	 * @param path
	 * @return
	 */
	public static File getFile(Context context, String path) {
		// A leading slash means absolute; any other path resolves inside the app's private files
		// directory.
		if (path.startsWith("/")) {
			return new File(path);
		} else {
			return context.getFileStreamPath(path);
		}
	}

	/**
	 * 内部ストレージからバイナリデータを読み込み
	 * 絶対パス以外はContext#openFileInputで開く
	 *
	 * @param context
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFiledata(Context context, String path) throws IOException {
		// Same path rule as getFile, but a missing relative file makes openFileInput throw
		// FileNotFoundException, while the absolute branch returns null.
		if (path.startsWith("/")) {
			return readFiledata(new File(path));
		} else {
			return readFiledata(context.openFileInput(path));
		}
	}

	/**
	 * ファイルからバイナリデータを読み込み
	 *
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFiledata(File file) throws IOException {
		// A directory or a missing path gives null instead of an exception.
		if (!file.isFile()) return null;
		return readFiledata(new FileInputStream(file));
	}

	/**
	 * 指定されたFileInputStreamからバイト列を取得
	 *
	 * @param fis
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFiledata(FileInputStream fis) throws IOException {
		if (fis == null) return null;
		return readData(fis);
	}

	/**
	 * Application Assetsからバイナリデータを読み込み
	 *
	 * @param context
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public static byte[] readAssetData(Context context, String filename) throws IOException {
		// Through empty(), a null or "" filename returns null without touching the AssetManager.
		if (context == null || empty(filename)) return null;
		AssetManager as = context.getAssets();
		return readData(as.open(filename));
	}

	/**
	 * 指定ストリームをバッファ形式でバイナリ読み込みします。
	 * バイト配列を構築します
	 *
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static byte[] readData(InputStream is) throws IOException {
		return readData(is, null);
	}

	/**
	 * listenerを指定した場合はByteBuilderを構築せず、その度到着したバイト配列をそのまま渡します。
	 * 頻繁に到着するので、Listenerで処理する必要があります。
	 *
	 * @param is
	 * @param listener
	 * @return
	 * @throws IOException
	 */
	public static byte[] readData(InputStream is, IReadDataListener listener) throws IOException {
		if (is == null) {
			return null;
		}
		ByteBuilder bb = new ByteBuilder();
		// The stream is closed in the finally block even on failure, so the caller gives up
		// ownership of it.
		BufferedInputStream bis = new BufferedInputStream(is);
		try {
			byte[] buf = new byte[1024 * 64]; // バッファ
			int len = 0;
			// Reading ends at end of stream (-1), and also on a 0-byte read.
			while ((len = bis.read(buf)) > 0) { // 64KB (java SDK default 8KB)
				// After a short read the buffer is replaced by an exact-length copy and stays that
				// size: after a 100-byte read, later reads take at most 100 bytes each.
				if (len < buf.length) {
					byte[] b = new byte[len];
					System.arraycopy(buf, 0 , b, 0, len);
					buf = b;
				}
				if (listener == null) {
					bb.append(buf, len); // バイト配列を構築
				} else {
					// When a read fills the whole buffer, the same array is refilled by the next
					// read, so a listener must copy any bytes it keeps.
					listener.onReadData(buf, len);
				}
			}
		} finally {
			bis.close();
		}
		return bb.getBytes(); // listenerを指定し呼び出しは0byteが返ります
	}

	public static boolean writeInnerFiledata(Context context, String path, byte[] data)
		throws IOException, ThreadSleepException {
		return writeInnerFiledata(context, path, 0, data);
	}

	// 書き出し操作中にファイル壊れた時対策のため、
	// いったん書き込み後、renameする
	public static boolean writeInnerFiledata(Context context, String path, int mode, byte[] data)
		throws IOException, ThreadSleepException {

		// The temporary file is created in the cache directory, fully written under a lock, and
		// only then renamed over the target, so the target never holds a partial write.
		File tmp = File.createTempFile("tmp", "", context.getCacheDir());
		FileOutputStream fos = new FileOutputStream(tmp);
		if (!writeFiledata(fos, data)) {
			DLog.debug("write temp failed");
			tmp.delete();
			return false;
		}

		File d = getFile(context, path);
		// If the cache directory and the target are on different filesystems, the rename fails;
		// the temporary file is then deleted and false is returned.
		if (!tmp.renameTo(d)) { // cannot rename across a mount point
			DLog.debug("rename failed: " + tmp.getAbsoluteFile() + " to " + d.getAbsolutePath());
			tmp.delete();
			return false;
		}
		return true;
	}

	/**
	 * 外部ストレージに書き込み
	 * @param filepath フルパスで指定
	 * @param data 書き込むデータ
	 * @return 書き込み成功(true)失敗(false)
	 * @throws IOException
	 * @throws ThreadSleepException
	 */
	public static boolean writeExtralFiledata(String filepath, byte[] data)
		throws IOException, ThreadSleepException {
		// Throws ExternalStorageException unless the state is exactly "mounted"; otherwise the
		// write is done atomically.
		if (!isWritableExternalStorage()) {
			throw new ExternalStorageException("media not mounted: stage: " + Environment.getExternalStorageState());
		}
		File targetFile = new File(filepath);
		return writeFiledata(targetFile, data, true);
	}

	/**
	 * Fileオブジェクトを指定し、ファイルへバイナリ書き込み
	 *
	 * @param file
	 * @param data
	 * @param atomic
	 * @return
	 * @throws IOException
	 * @throws ThreadSleepException
	 */
	private static boolean writeFiledata(File file, byte[] data, boolean atomic) throws IOException, ThreadSleepException {
		File dir = file.getParentFile();
		// 存在しない場合は作成
		if (!dir.exists()) {
			// Missing parent directories are created first; if creation fails,
			// MakeDirectoryException is thrown before any file is opened.
			if (!dir.mkdirs()) {
				throw new MakeDirectoryException("mkdirs failed: " + dir.getAbsolutePath());
			}
		}
		// 書き出し操作中にファイル壊れた時対策のため、
		// いったん別ファイルとして.tmpで書き込み後、renameする
		if (atomic) {
			// The temporary file is the target path plus ".tmp" in the same directory, so the
			// rename stays on one filesystem.
			File wrfile = new File(file.getAbsoluteFile() + ".tmp");
			FileOutputStream fos = new FileOutputStream(wrfile);
			if (!writeFiledata(fos, data)) {
				DLog.error("file output error: " + wrfile.getAbsolutePath());
				return false;
			}
			if (!wrfile.renameTo(file)) { // アトミック
				DLog.error("file rename error: " + wrfile.getAbsolutePath() + " to " + file.getAbsolutePath());
				// A failed rename leaves the previous target untouched; only the .tmp file is
				// removed.
				if (!wrfile.delete()) { // 一時ファイルを削除
					DLog.error("tmpfile " + wrfile.getAbsolutePath() + " delete failed");
				}
				return false;
			}
			return true;
		}
		// 非アトミック
		return writeFiledata(new FileOutputStream(file), data);
	}

	/**
	 * ファイルへデータ書き込み
	 * ロック取得は100ms間隔で最大10回試行
	 *
	 * @param fos
	 * @param data
	 * @return
	 * @throws IOException
	 * @throws ThreadSleepException 
	 */
	private static boolean writeFiledata(FileOutputStream fos, byte[] data)
		throws IOException, ThreadSleepException {

		// tryLock asks for an exclusive lock on the whole file and returns null while another
		// process holds it.
		FileChannel fc = fos.getChannel();
		FileLock fl = null;
		long time = 0;
		try {
			// Up to 10 attempts with 100 ms sleeps in between, so about one second passes before
			// FileLockException.
			while (time < 10) {
				fl = fc.tryLock(); // and check null
				if (fl == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt during the wait becomes ThreadSleepException, and nothing
						// is written.
						throw new ThreadSleepException();
					}
					time++;
				} else {
					break;
				}
			}
			if (fl == null) {
				throw new FileLockException();
			}
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try {
				bos.write(data);
			} finally {
				// Closing the buffered stream also closes fos and its channel, which releases the
				// lock; the outer finally closes fos a second time.
				bos.close();
			}
		} finally {
			fos.close();
		}
		// Returns true or throws; there is no false path.
		return true;
	}

	/**
	 * コマンドを実行する ex) "ps"
	 * @param cmd
	 * @return
	 */
	public static String executeCommand(String cmd)
		throws IOException, InterruptedException {
		Process process = null;
		BufferedReader reader = null;
		// exec splits cmd on whitespace and runs it without a shell, so pipes and redirections are
		// not interpreted.
		process = Runtime.getRuntime().exec(cmd);
		// stderr is read to its end and dropped on its own thread, so that a full pipe cannot stop
		// the child. With a listener, readData keeps nothing in memory.
		final InputStream error = process.getErrorStream();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					readData(error, new IReadDataListener() {
						@Override
						public void onReadData(byte[] buffer, int length) {
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

		/* read */
		reader = new BufferedReader(new InputStreamReader(
			process.getInputStream()));
		/* Get response. */
		char[] buffer = new char[4096];
		StringBuffer sb = new StringBuffer();
		int read;
		// All of stdout is read to EOF before waitFor. The exit code is not checked.
		try {
			// stdout is decoded with the default charset and collected until end of stream.
			while ( (read = reader.read(buffer)) > 0 ) {
				sb.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		process.waitFor();

		return sb.toString();
	}

	/**
	 * md5でダイジェストを生成
	 *
	 * @param data
	 * @return
	 */
	public static byte[] digestMD5(byte[] data) {
		try {
			// If MD5 is unavailable, the method returns an empty array, which hexString renders as
			// "".
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return new byte[0];
	}
	/**
	 * The string is hashed as its default-charset bytes.
	 */
	public static byte[] digestMD5(String s) {
		return digestMD5(s.getBytes());
	}

	/**
	 * MD5のハッシュ値を生成
	 *
	 * @param data
	 * @return
	 */
	public static String digestMD5String(byte[] data) {
		return hexString(digestMD5(data));
	}
	public static String digestMD5String(String s) {
		return digestMD5String(s.getBytes());
	}
	public static String digestMD5String(long l) {
		// The number is hashed as its decimal text, for example 42 is hashed as "42".
		return digestMD5String(l + "");
	}

	/**
	 * SHA-1でダイジェストを生成
	 */
	public static byte[] digestSHA1(byte [] data) {
		try {
			// As with MD5, an unavailable algorithm gives an empty array instead of an exception.
			MessageDigest md = MessageDigest.getInstance("SHA-1"); 
			md.update(data);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return new byte[0];
	}
	public static byte[] digestSHA1(String s) {
		return digestSHA1(s.getBytes());
	}

	/**
	 * SHA-1のハッシュ値を生成
	 *
	 * @param data
	 * @return
	 */
	public static String digestSHA1String(byte[] data) {
		return hexString(digestSHA1(data));
	}
	public static String digestSHA1String(String s) {
		return digestSHA1String(s.getBytes());
	}

	/**
	 * 16進表記の文字列に変換
	 *
	 * @param b
	 * @return
	 */
	public static String hexString(byte[] b) {
		return hexString(b, false);
	}
	public static String hexString(byte[] b, boolean space) {
		StringBuilder sb = new StringBuilder();
		if (b != null) {
			for (int i=0; i<b.length; i++) {
				// Each byte becomes two lowercase hex digits, for example 0x0a gives "0a"; with
				// space set, a space follows every byte, including the last.
				sb.append(String.format("%02x", b[i]));
				if (space) sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * base64でエンコード (シリアライズなど)、URL形式版
	 *
	 * @param data
	 * @return
	 */
	public static String encodeBase64Url(byte[] data) {
		// URL-safe alphabet (- and _), no line breaks and no '=' padding; decodeBase64Url uses the
		// same flags.
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * base64でエンコード
	 *
	 * @param data
	 * @return
	 */
	public static String encodeBase64(byte[] data) {
		// Standard alphabet with '=' padding but no line breaks, the form decodeBase64 reads.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * base64でデコード (デシリアライズなど)、URL形式版
	 *
	 * @param data
	 * @return
	 */
	public static byte[] decodeBase64Url(String data) {
		return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * base64でデコード
	 *
	 * @param data
	 * @return
	 */
	public static byte[] decodeBase64(String data) {
		// Malformed input makes Base64.decode throw IllegalArgumentException.
		return Base64.decode(data, Base64.NO_WRAP);
	}

	/**
	 * Stringが空か
	 *
	 * @param str
	 * @return
	 */
	public static boolean empty(String str) {
		// For a String, only null and "" count as empty; " " does not.
		if (str == null || str.equals("") || str.equals(false)) {
			return true;
		}
		return false;
	}
	public static boolean empty(Object obj) {
		// equals(false) compares with a boxed Boolean.FALSE, so a Boolean false counts as empty,
		// while 0 or an empty collection does not.
		if (obj == null || obj.equals("") || obj.equals(false)) {
			return true;
		}
		return false;
	}

	/**
	 * パスにタイムスタンプを付与してファイルを移動
	 *
	 * @param context
	 * @param path
	 */
	public static void rotateStorageFile(Context context, String path) {
		File file = getFile(context, path);
		// backup path
		file.renameTo(getFile(context, path + "." + System.currentTimeMillis()));
	}

	/**
	 * 指定アプリケーションのsignatureが指定ハッシュに合致するか
	 *
	 * @param context
	 * @param pkgName パッケージネーム
	 * @param originSign シグネチャ
	 * @return
	 */
	public static boolean isMatchSignaturePackageName(Context context, String pkgName, String originSign) {
		String matchSign;
		Signature[] sigs;
		try {
			matchSign = originSign;
			// An unknown package throws NameNotFoundException, which is caught, so the method
			// returns false.
			sigs = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
			int i;
			for (i=0; i<sigs.length; i++) {
				byte[] idBytes = sigs[i].toByteArray();
				// Each signing certificate is SHA-1 hashed and Base64 encoded with padding, and
				// must match originSign exactly; one matching certificate is enough.
				String idDigest = Base64.encodeToString(FrameworkUtility.digestSHA1(idBytes), Base64.NO_WRAP);
				DLog.debug("package: " + pkgName + " sign: '" + matchSign + "' / info sig:'" + idDigest + "' / " + idDigest.equals(matchSign));
				if (idDigest.equals(matchSign)) { // packageinfosに格納されている署名と文字列比較
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	public static String hexString_old(byte[] b) {
		return hexString_old(b, false);
	}
	public static String hexString_old(byte[] b, boolean space) {
		StringBuilder sb = new StringBuilder();
		if (b != null) {
			for (int i=0; i<b.length; i++) {
				// Digits are not zero-padded, so 0x0a becomes "a" instead of "0a", and output can
				// differ from hexString for the same bytes.
				sb.append(Integer.toHexString(b[i] & 0xFF));
				if (space) sb.append(" ");
			}
		}
		return sb.toString();
	}
	public static String digestSHA1String_old(byte[] data) {
		// Uses the unpadded hex form, so the string can be shorter than 40 characters.
		return hexString_old(digestSHA1(data));
	}
	public static String digestSHA1String_old(String s) {
		return digestSHA1String_old(s.getBytes());
	}
	public static String digestMD5String_old(byte [] data) {
		return hexString_old(digestMD5(data));
	}
	public static String digestMD5String_old(String s) {
		return digestMD5String_old(s.getBytes());
	}
	public static String digestMD5String_old(long l) {
		return digestMD5String_old(l + "");
	}
	public static String booleanToString(boolean b) {
		// true gives "1" and false gives "0".
		return (b)?"1":"0";
	}

	/**
	 * readData 時にバイナリ受け取るリスナ
	 */
	public static interface IReadDataListener {
		/**
		 * Called once per chunk; len is the number of valid bytes in buf.
		 */
		public abstract void onReadData(byte[] buf, int len);
	}
}
