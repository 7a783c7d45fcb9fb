/*
 * Packs named byte arrays into one buffer and reads them back. The addFile overloads fill two
 * parallel arrays of names and data. PutFiles lays these out as a key-XORed 16-byte header, then
 * four little-endian ints (size, count, name-region offset, data-region offset), then one 4-byte
 * size per entry, zero-terminated names and finally the data. When g_secure_flg is set, everything
 * after the ints is run through a byte substitution keyed by the entry count. parsePackdata
 * reverses this into the same arrays, which the getPackData methods search by name, and baTable
 * caches the decoding table until the entry count can change.
 */
package jp.co.evrevan.framework;

import jp.co.evrevan.framework.util.FrameworkUtility;

/**
 * 梱包・解凍形式
 *　Type I/O クラス <br>
 * <p>
 * PSD2形式で固めたデータを等意味、抜き出しを行う
 * 
 */
public class PackSF2 {

	/**
	 * Length of the header region that keyPack XORs; the offsets stored in the header are counted
	 * from its end.
	 */
	private static final int PACKSF2_HEADSIZE = 16;

	private static final String PACKSF2_VERSION = "PackSF2";

	/**
	 * Stored bytes for boolean entries; getPackDataBool returns true only for an exact match with
	 * BYTE_TRUE.
	 */
	private static final byte[] BYTE_TRUE = "1".getBytes();
	private static final byte[] BYTE_FALSE = "0".getBytes();

	/**
	 * Key XORed over the header; packing and parsing must use the same key for isPackSf2 to accept
	 * the data.
	 */
	private String packsf2_header_key = "";

	private String files[] = new String[0];

	private byte datas[][] = new byte[0][];

	// 梱包時にデータを変換するかどうか
	public boolean g_secure_flg = true;
	/**
	 * Lazily built decoding table for ChangeSecureData; it is derived from files.length, so
	 * addFile and parsing reset it to null.
	 */
	byte[] baTable = null;

	/**
	 * コンストラクタ暗号文字列指定。
	 *  
	 * @param key
	 *            暗号文字列
	 * @param g_secure_falg
	 *            梱包時にデータを変換するかどうか
	 */
	public PackSF2(String key, boolean g_secure_falg) {
		packsf2_header_key = key;

		this.g_secure_flg = g_secure_falg;
	}

	/**
	 * コンストラクタ暗号文字列指定。
	 * @param key
	 *            暗号文字列
	 */
	public PackSF2(String key) {
		this(key, true);
	}

	/**
	 * データをファイルとしてセットします。
	 * 
	 * @param b_filename
	 *            ファイル名
	 * @param b_data
	 *            ファイルデータ
	 */
	public final void addFile(String b_filename, byte[] b_data) {
		synchronized (this) {

			boolean b_set = false;

			// A name already present has its data replaced in place, keeping the count and order;
			// a new name grows both arrays by one at the end, so files and datas always stay the
			// same length.
			for (int i = 0, l = files.length; i < l; i++) {
				if (files[i].equals(b_filename)) {
					datas[i] = b_data;
					b_set = true;
					break;
				}
			}

			if (b_set == false) {

				String tempfiles[] = new String[files.length + 1];
				byte tempdatas[][] = new byte[datas.length + 1][];

				System.arraycopy(files, 0, tempfiles, 0, files.length);
				System.arraycopy(datas, 0, tempdatas, 0, datas.length);

				tempfiles[tempfiles.length - 1] = b_filename;
				tempdatas[tempdatas.length - 1] = b_data;

				files = tempfiles;
				datas = tempdatas;

			}
		}
		// 暗号テーブル破棄
		baTable = null;

	}

	/**
	 * 文字列データをファイルともにセットします。<BR>
	 * 文字列は内部でバイトデータに変換されます。<BR>
	 * 
	 * @param b_filename
	 *            ファイル名
	 * @param b_str_data
	 *            文字列データ
	 * @see FrameworkUtility#str2byte(String)
	 */
	public final void addFile(String b_filename, String b_str_data) {
		byte[] b_data = FrameworkUtility.str2byte(b_str_data);
		addFile(b_filename, b_data);
	}

	/**
	 * 数値をファイルともにセットします。<BR>
	 * 数値は内部でlittleEndianのバイトデータに変換されます。<BR>
	 * 
	 * @param b_filename
	 *            ファイル名
	 * @param b_param
	 *            数値
	 * @see FrameworkUtility#int2byte_l(int)
	 */
	public final void addFile(String b_filename, int b_param) {
		byte[] b_data = FrameworkUtility.int2byte_l(b_param);
		addFile(b_filename, b_data);
	}

	/**
	 * boolean値をファイルともにセットします。<BR>
	 * 文字列として"0"もしくは"1"に変換されたうえでファイルに格納されます。<BR>
	 * 
	 * @param b_filename
	 *            ファイル名
	 * @param b_true
	 *            true/false
	 */
	public final void addFile(String b_filename, boolean b_true) {
		// Both values are stored as the bytes of the text "1" or "0", so getPackDataString can
		// also read them.
		addFile(b_filename, b_true == true ? BYTE_TRUE : BYTE_FALSE);
	}

	/**
	 * 数値をファイルともにセットします。<BR>
	 * 数値は内部で10進数の文字列に変換されます。<BR>
	 * 
	 * @param b_filename
	 *            ファイル名
	 * @param b_param
	 *            数値
	 */
	public final void addFileLong(String b_filename, long b_param) {
		// Stored as decimal text rather than binary; for example, 1234 becomes the text "1234",
		// which getPackDataLong parses back.
		addFile(b_filename, Long.toString(b_param));
	}

	/**
	 * XORs the first PACKSF2_HEADSIZE bytes of data in place with the key bytes, restarting at the
	 * key's first byte when it runs out; a shorter buffer stops at its last byte. Because XOR
	 * undoes itself, the same call both encodes the header and decodes it in isPackSf2.
	 */
	private final void keyPack(byte[] data) {

		int iH = 0;
		byte[] temp = FrameworkUtility.str2byte(packsf2_header_key);
		for (int i = 0; i < PACKSF2_HEADSIZE; i++) {
			data[i] = (byte) (data[i] ^ temp[iH]);
			if (iH >= (temp.length - 1))
				iH = 0;
			else
				iH++;
			if (i >= (data.length - 1))
				break;
		}
		return;
	}

	/**
	 * Decodes a copy of only as many leading bytes as the marker has, and accepts the data if they
	 * match PACKSF2_VERSION. A wrong key gives false, and input shorter than the marker throws,
	 * which parsePackdata turns into false.
	 */
	final boolean isPackSf2(byte[] data) {

		byte[] keybuff = new byte[PACKSF2_VERSION.length()];
		System.arraycopy(data, 0, keybuff, 0, keybuff.length);
		keyPack(keybuff);

		if (new String(keybuff).equals(PACKSF2_VERSION) == false) {
			return false;
		}

		return true;
	}

	/**
	 * データを梱包したバイトデータを取得します<BR>
	 * g_secure_flgがtrueの場合はデータを変換して梱包します。<BR>
	 * 
	 * @see PackSF2#addFile(String, byte[])
	 * @see PackSF2#addFile(String, int)
	 * @see PackSF2#addFile(String, boolean)
	 * @see PackSF2#addFile(String, String)
	 * @return バイトデータ
	 */
	public final byte[] PutFiles() {

		// 総ファイル数、総ファイルサイズ、総ファイル名サイズ
		int file_count = 0;
		int size_file = 0;
		int size_filename = 0;

		// Entries with null data are left out, so file_count can be below files.length; each name
		// costs its encoded length plus one zero terminator.
		for (int i = 0; i < files.length; i++) {
			if (datas[i] != null) {
				file_count++;
				size_filename += (FrameworkUtility.str2byte(files[i])).length + 1;
				size_file += datas[i].length;
			}
		}

		// ポインタヘッダ(16バイト) + ファイルサイズ格納領域
		int size_folder = file_count * 4 + 16;
		// 全体のファイルサイズ
		int size_all = size_file + (size_folder + size_filename);

		// Worked example: names encoding to 1 and 2 bytes, with 3 and 2 bytes of data, give
		// size_filename 5, size_file 5, size_folder 2*4+16 = 24 and size_all 34. That makes a
		// 50-byte buffer, with names starting at 40 and data at 45; the header stores 24 and 29 as
		// offsets.
		byte[] bytes_before_allsize = new byte[size_all + PACKSF2_HEADSIZE];

		// 書き込み位置
		int startpos_filenamegroup = size_folder + PACKSF2_HEADSIZE;
		int startpos_filedatagroup = size_filename + startpos_filenamegroup;

		// ヘッダコピー
		System.arraycopy(FrameworkUtility.str2byte(PACKSF2_VERSION), 0, bytes_before_allsize, 0, (FrameworkUtility.str2byte(PACKSF2_VERSION)).length);
		// ヘッダ暗号化(先頭16バイト)
		keyPack(bytes_before_allsize);

		// 全体サイズ 変換する場合はビット反転して格納
		int meta_size_header = size_all;
		// Inverting any non-negative size sets its top bit, which is the flag _parsePackdata tests
		// to decide whether to undo the substitution.
		if (true == g_secure_flg) {
			meta_size_header = meta_size_header ^ (0xFFFFFFFF);
		}
		System.arraycopy(FrameworkUtility.int2byte_l(meta_size_header), 0, bytes_before_allsize, PACKSF2_HEADSIZE, 4);

		// ファイル数
		System.arraycopy(FrameworkUtility.int2byte_l(file_count), 0, bytes_before_allsize, PACKSF2_HEADSIZE + 4, 4);

		// ファイル名格納ポインタ
		System.arraycopy(FrameworkUtility.int2byte_l(startpos_filenamegroup - PACKSF2_HEADSIZE), 0, bytes_before_allsize, PACKSF2_HEADSIZE + 8, 4);

		// ファイルデータ格納ポインタ
		System.arraycopy(FrameworkUtility.int2byte_l(startpos_filedatagroup - PACKSF2_HEADSIZE), 0, bytes_before_allsize, PACKSF2_HEADSIZE + 12, 4);

		// Entry sizes start at byte 32, right after the four ints; the three write positions
		// advance together, in the order the parser reads them.
		int startpos_filegroup = PACKSF2_HEADSIZE + 16;

		for (int i = 0; i < files.length; i++) {
			if (datas[i] == null) {
				continue;
			}

			// ファイルサイズ
			System.arraycopy(FrameworkUtility.int2byte_l(datas[i].length), 0, bytes_before_allsize, startpos_filegroup, 4);
			startpos_filegroup += 4;
			// ファイル名 (終端の0x00分進める)
			byte[] b_tmp = FrameworkUtility.str2byte(files[i]);
			System.arraycopy(b_tmp, 0, bytes_before_allsize, startpos_filenamegroup, b_tmp.length);
			startpos_filenamegroup += b_tmp.length + 1;
			// ファイルデータ
			System.arraycopy(datas[i], 0, bytes_before_allsize, startpos_filedatagroup, datas[i].length);
			startpos_filedatagroup += datas[i].length;

		}

		// ファイルサイズ格納領域～最後まで変換
		if (true == g_secure_flg) {
			// The length passed is size_all - 16, so the transform runs from 32 to 32 + size_all -
			// 16, the buffer's end (50 in the example above).
			SecurityChange(bytes_before_allsize, PACKSF2_HEADSIZE + 16, size_all - PACKSF2_HEADSIZE, file_count);
		}

		return bytes_before_allsize;
	}

	/**
	 * Builds a permutation from key k = count & 0x1f, raised by 10 when below 3 (so 2 entries give
	 * 12). Starting at slot 0, each value 1..255 goes into the slot reached by stepping k free
	 * slots forward, wrapping at 256; the loop always ends on a free slot. table[1] inverts
	 * table[0], and each byte v becomes the slot holding v. Since 0 stays in slot 0, name
	 * terminators remain zero.
	 */
	private final void SecurityChange(byte[] Source, int blockstart, int blockend, int secure_file_count) {
		int table[][] = new int[2][256];
		// ファイル数から変換キーを作成
		byte a_secure_crypto_keis = (byte) (secure_file_count & 0x1f);
		if (a_secure_crypto_keis < 3) {
			a_secure_crypto_keis += 10;
		}
		for (int i = 0; i < 256; i++) {
			table[0][i] = -1;
		}

		table[0][0] = 0;
		// 前回の位置から空きをキーの数だけ進めた位置に順番を割り当てる
		int curr = 0;
		for (int i = 1; i < 256; i++) {
			int n = a_secure_crypto_keis;
			while (n > 0) {
				curr++;
				curr &= 0xff;
				if (table[0][curr] == -1)
					n--;
			}
			table[0][curr] = i;
		}

		// 逆変換テーブル
		for (int i = 0; i < 256; i++) {
			table[1][table[0][i]] = i;
		}

		int max = blockstart + blockend;
		for (int i = blockstart; i < max; i++) {
			Source[i] = (byte) table[1][Source[i] & 0xff];
		}
	}

	/**
	 * 取得した梱包データの分解と読み込みを行います。
	 * 
	 * @param data
	 *            取得した梱包データ
	 * @return 分解成功かどうか
	 * @see PackSF2#getPackData(String)
	 * @see PackSF2#getPackDataInt(String)
	 * @see PackSF2#getPackDataBool(String)
	 * @see PackSF2#getPackDataString(String)
	 * @see PackSF2#getFilelist()
	 * @see PackSF2#copyTo(PackSF2)
	 */
	public final boolean parsePackdata(byte[] data) {
		// Any exception, such as indexing past the end of short or damaged input, is logged and
		// reported as false.
		try {
			return _parsePackdata(data);
		} catch (Exception e) {
			DLog.error(e);
			return false;
		}

	}

	private final boolean _parsePackdata(byte[] data) {
		// Cleared first, so an early false return leaves this object with no entries.
		files = new String[0];
		datas = new byte[0][0];
		if (data == null || data.length == 0)
			return false;

		if (isPackSf2(data) == false) {
			return false;
		}

		// ヘッド（16）, 総容量（4） ファイル数（4） ファイル名（4） ファイルデータ（4）

		// 総容量の最上位ビットが立っていれば変換済み
		boolean g_binsecure_flg = false;
		{
			if ((FrameworkUtility.byte2int_l(data, PACKSF2_HEADSIZE) & 0x80000000) == Integer.MIN_VALUE) {
				g_binsecure_flg = true;
			}
		}
		int count = FrameworkUtility.byte2int_l(data, PACKSF2_HEADSIZE + 4);
		int startpos_filenamegroup = FrameworkUtility.byte2int_l(data, PACKSF2_HEADSIZE + 8) + PACKSF2_HEADSIZE;
		int startpos_filedatagroup = FrameworkUtility.byte2int_l(data, PACKSF2_HEADSIZE + 12) + PACKSF2_HEADSIZE;

		// files.length becomes count before any decoding, because ChangeSecureData keys its table
		// on files.length and must match the packer's file_count.
		files = new String[count];
		datas = new byte[count][];
		// 暗号テーブル破棄 (ファイル数が変わるため)
		baTable = null;

		int startpos_filegroup = PACKSF2_HEADSIZE + 16;

		for (int i = 0; i < count; i++) {
			// ファイルサイズ
			int filesize = g_binsecure_flg == true ? FrameworkUtility.byte2int_l(ChangeSecureData(data, startpos_filegroup, 0x04), 0)
					: FrameworkUtility.byte2int_l(data, startpos_filegroup);

			datas[i] = new byte[filesize];

			// ファイル名分を設定するバッファ
			byte b_manybyte[] = new byte[data.length - startpos_filenamegroup];
			int b_len = 0;

			while (data[startpos_filenamegroup] != 0) {
				b_manybyte[b_len] = g_binsecure_flg == true ? ChangeSecureData(data[startpos_filenamegroup]) : data[startpos_filenamegroup];
				b_len++;
				startpos_filenamegroup++;
				if (b_len >= b_manybyte.length) {
					FrameworkUtility.println("b_name buf over");
					break;
				}
			}
			// ファイル名設定
			files[i] = new String(b_manybyte, 0, b_len);

			// ファイルデータ設定
			if (g_binsecure_flg == true) {

				byte[] temp = ChangeSecureData(data, startpos_filedatagroup, datas[i].length);

				System.arraycopy(temp, 0, datas[i], 0, datas[i].length);
			} else {
				System.arraycopy(data, startpos_filedatagroup, datas[i], 0, datas[i].length);
			}
			//ファイルネーム 終了の0x00
			startpos_filenamegroup++;
			// ファイルサイズ格納位置をひとつ分進める
			startpos_filegroup += 4;
			// ファイルデータのサイズでポインタ
			startpos_filedatagroup += datas[i].length;
		}
		return true;
	}

	/**
	 * Linear search for the first exact name match, returning -1 when there is none; a null b_name
	 * throws.
	 */
	public final int getPackDataIndex(String b_name) {
		for (int i = 0, il = files.length; i < il; i++) {
			if (b_name.equals(files[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * バイトデータとしてパックデータを取得します。 <BR>
	 * 読み込み前や取得に失敗すると、空のデータが帰るので取得後に毎回検証してください。
	 * 
	 * @param b_name
	 *            ファイル名
	 * @return パックデータ
	 * @see PackSF2#parsePackdata(byte[])
	 * @see PackSF2#getPackDataString(String)
	 * @see PackSF2#getPackDataInt(String)
	 * @see PackSF2#getPackDataBool(String)
	 * @see PackSF2#getFilelist()
	 * @see PackSF2#copyTo(PackSF2)
	 */
	public final byte[] getPackData(String b_name) {
		// A missing name gives a new empty array; a found name gives the stored array itself, so
		// changing it changes this pack.
		byte b_out[] = new byte[0];
		int i_point = getPackDataIndex(b_name);
		if (i_point != -1) {
			b_out = datas[i_point];
		}
		return b_out;
	}

	/**
	 * 文字列データとしてデータを取得します。 <BR>
	 * 内部的にはバイトデータをコンストラクタに渡しているだけです。 読み込み前や取得に失敗すると、空の文字列が帰るので取得後に毎回検証してください。
	 * 
	 * @param b_name
	 *            ファイル名
	 * @return パックデータ
	 * @see PackSF2#parsePackdata(byte[])
	 * @see PackSF2#getPackData(String)
	 * @see PackSF2#getPackDataInt(String)
	 * @see PackSF2#getPackDataBool(String)
	 * @see PackSF2#getFilelist()
	 * @see PackSF2#copyTo(PackSF2)
	 */
	public final String getPackDataString(String b_name) {
		return new String(getPackData(b_name));
	}

	/**
	 * 数値として取得します。 <BR>
	 * 内部的にはバイトデータを変換しているだけです。
	 * 
	 * @param b_name
	 *            ファイル名
	 * @return パックデータ
	 * @see PackSF2#parsePackdata(byte[])
	 * @see PackSF2#getPackData(String)
	 * @see PackSF2#getPackDataInt(String)
	 * @see PackSF2#getPackDataBool(String)
	 * @see PackSF2#getFilelist()
	 * @see PackSF2#copyTo(PackSF2)
	 */
	public final int getPackDataInt(String b_name) {
		return FrameworkUtility.byte2int_l(getPackData(b_name));
	}

	/**
	 * long型の値を取得
	 * 取得に失敗すると-1を返す
	 * @param b_name 読み込むファイル名
	 */
	public final long getPackDataLong(String b_name) {
		//text to long
		try {
			// A missing name yields empty text, which Long.parseLong rejects, so the result is -1,
			// the same value returned for a stored -1.
			return Long.parseLong(getPackDataString(b_name));
		} catch (Exception e) {
			return -1;
		}

	}

	/**
	 * 真偽値型として取得します。 <BR>
	 * 内部的にはデータが"1"なら真となります。 <BR>
	 * 読み込み前や取得に失敗すると、偽が帰るので取得後に毎回検証してください。
	 * 
	 * @param b_name
	 *            ファイル名
	 * @return パックデータ
	 * @see PackSF2#parsePackdata(byte[])
	 * @see PackSF2#getPackData(String)
	 * @see PackSF2#getPackDataString(String)
	 * @see PackSF2#getPackDataBool(String)
	 * @see PackSF2#getFilelist()
	 * @see PackSF2#copyTo(PackSF2)
	 */
	public final boolean getPackDataBool(String b_name) {
		byte[] data = getPackData(b_name);
		return FrameworkUtility.equalBytes(data, BYTE_TRUE) == true ? true : false;
	}

	/**
	 * ファイルリストを取得します。
	 * 
	 * @see PackSF2#parsePackdata(byte[])
	 * @see PackSF2#getPackData(String)
	 * @see PackSF2#getPackDataString(String)
	 * @see PackSF2#getPackDataBool(String)
	 * @see PackSF2#copyTo(PackSF2)
	 * @return ファイル名文字列配列
	 */
	public final String[] getFilelist() {

		String temp[] = new String[files.length];
		System.arraycopy(files, 0, temp, 0, temp.length);
		return temp;

	}

	/**
	 * 現在のパックデータファイルを別のpakcSF2にコピーします。
	 * 
	 * @param target
	 *            コピー先
	 * @see PackSF2#parsePackdata(byte[])
	 * @see PackSF2#getPackData(String)
	 * @see PackSF2#getPackDataString(String)
	 * @see PackSF2#getPackDataBool(String)
	 * @see PackSF2#getFilelist()
	 */
	public final void copyTo(PackSF2 target) {
		// Array clones are shallow: the target gets its own arrays, but each data array is shared
		// with this pack.
		target.files = files.clone();
		target.datas = datas.clone();
	}

	/**
	 * Builds the same slot-to-value table as table[0] in SecurityChange, keyed the same way from
	 * files.length, so looking up a transformed byte by slot returns the original value.
	 */
	private final byte ChangeSecureData(byte data) {

		if (null == baTable) {
			baTable = new byte[256];

			// ファイル数で暗号化キーの作成
			int i_secure_crypto_keis = (files.length & 0x1f);
			byte a_secure_crypto_keis = 0x00;
			if (i_secure_crypto_keis < 3) {
				a_secure_crypto_keis = (byte) (i_secure_crypto_keis + 10);
			} else {
				a_secure_crypto_keis = (byte) i_secure_crypto_keis;
			}

			for (int i = 0; i < 256; i++) {
				baTable[i] = -1;
			}

			baTable[0] = 0;
			int curr = 0;
			for (int i = 1; i < 256; i++) {
				int n = a_secure_crypto_keis;
				while (n > 0) {
					curr++;
					curr &= 0xff;
					if (baTable[curr] == -1)
						n--;
				}

				baTable[curr] = (byte) (i & 0xff);

			}

		}

		int s = data & 0xff;

		return baTable[s];
	}

	private final byte[] ChangeSecureData(byte[] data, int offset, int length) {
		byte[] temp = new byte[length];
		for (int i = 0; i < length; i++) {
			temp[i] = ChangeSecureData(data[offset + i]);
		}

		return temp;
	}

	/**
	 * パック情報をデバッグ出力 <BR>
	 */
	public final void debugInfo() {
		DLog.debug("pack info------------------------");
		String[] flist = getFilelist();
		for (int i = 0; i < flist.length; i++) {
			DLog.debug("file[" + i + "] " + flist[i]);
		}
		DLog.debug("----------------------------------");
	}

}
