package jp.co.evrevan.framework.auth;

import android.content.Context;

import jp.co.evrevan.framework.KeyStorageException;

public abstract interface IUuidManager {

    /**
     * UUIDを保持するストレージの初期化と読み込みを行う
     * @param context Contextオブジェクト
     * @param crypt_key 暗号文字列やオフセット加算に用いる文字列
     * @param iv 暗号化用初期化ベクトル(IV)
     * @param service サービス名
     * @param access_group 共有グループ
     * @param shared_key 共有ストレージの暗号文字列
     */
	public abstract void init(Context context, String crypt_key, byte[] iv, String service, String access_group, String shared_key);

	/**
	 * 共有ストレージ処理可、滞りなく初期化されたかどうかを判断する。
	 * @return 共有ストレージ処理可の場合true, それ以外はfalseを返す。
	 */
	public abstract boolean isCompatibleSharedKeyStorage();

	/**
	 * プライベートストレージ処理可、滞りなく初期化されたかどうかを判断する。
	 * @return プライベートストレージ処理可の場合true, それ以外はfalseを返す。
	 */
	public abstract boolean isCompatiblePrivateKeyStorage();

	/**
	 * プライベートストレージ（外部パス指定）処理可、滞りなく初期化されたかどうかを判断する。
	 * @return プライベートストレージ（外部パス指定）処理可の場合true, それ以外はfalseを返す。
	 */
	public abstract boolean isCompatiblePrivateExternalKeyStorage();

	/**
	 * UUID格納ファイルが共有ストレージ内に存在するかを調べる。<br/>
	 * <br/>
	 *
	 * ※共有ストレージが使用可能でないときfalseを返す。
	 * @return 共有ストレージ内にUUID格納ファイルがある場合はtrue, それ以外の場合(ストレージが使用不可の場合を含む)はfalseを返す。
	 */
	public abstract boolean isFindSharedUUIDFile();

	/**
	 * プライベートストレージ内にUUID格納ファイルがあるかを調べる
	 * ※プライベートストレージが使用可能でないときfalseを返す
	 * @return プライベートストレージ内にUUID格納ファイルがある場合true, それ以外falseを返す
	 */
	public abstract boolean isFindUUIDFile();

	/**
	 * プライベートストレージ（外部パス指定）内にUUID格納ファイルがあるかを調べる
	 * ※プライベートストレージが使用可能でないときfalseを返す
	 * @return プライベートストレージ（外部パス指定）内にUUID格納ファイルがある場合true, それ以外falseを返す
	 */
	public abstract boolean isFindPrivateFile();

	/**
	 * 共有ストレージを調べる。<br/>
	 * <br/>
	 *
	 * ※共有ストレージが使用可能でないときfalseを返す
	 * @return 共有ストレージが使用可能である場合true, それ以外falseを返す
	 */
	public abstract boolean isFindSharedFile();

	/**
	 * 外部ストレージを調べる。<br/>
	 * <br/>
	 *
	 * ※外部ストレージが使用可能でないときfalseを返す
	 * @return 外部ストレージが使用可能である場合true, それ以外falseを返す
	 */
	public abstract boolean isFindPrivateExternalFile();

	/**
	 * 共有ストレージへのアクセス権を取得する。
	 * @return 共有ストレージアクセスを返す。
	 */
	public abstract KeyStorage getSharedKeyStorage();

	/**
	 * プライベートストレージへのアクセス権（内部用）を取得する。
	 * @return プライベートストレージアクセス権（内部用）を返す。
	 */
	public abstract KeyStorage getPrivateKeyStorage();

	/**
	 * プライベートストレージへのアクセス権(外部用)を取得する。
	 * @return プライベートストレージアクセス権(外部用)を返す。
	 */
	public abstract KeyStorage getPrivateExternalKeyStorage();

	/**
	 * 共有ストレージ内に保存されているUUIDを返す。<br/>
	 * <br/>
	 *
	 * UUIDが保存されていないときはnullを返す。
	 * @return 共有ストレージ保存のUUIDを返す。存在しない場合はnullを返す.
	 */
	public abstract String getSharedUUID();

	/**
	 * 特定のストレージ（プライベート->外部ストレージ->共有ストレージの優先度）に保存されているUUIDを返す。
	 * @return 特定のストレージ保存のUUIDを返す。存在しない場合はnullを返す。
	 */
	public abstract String getUUID();

	/**
	 * 内部に持っているUUIDのチャッシュを削除
	 */
	public abstract void clearCache();

	/**
	 * 共有UUIDを書き込む
	 * @param uuid 書き込むUUID文字列
	 * @throws KeyStorageException 書き込みに失敗した場合スロー
	 */
	public abstract void setSharedUUID(String uuid) throws KeyStorageException;

	/**
	 * UUIDの書き込み
	 * @param uuid 書き込むUUID文字列
	 * @throws KeyStorageException 書き込みに失敗した場合スロー
	 */
	public abstract void setUUID(String uuid) throws KeyStorageException;

	/**
	 * 内部に持っているUUIDのチャッシュを削除し、新たにストレージからUUIDを検索して返す。
	 * @return UUIDを返す。存在しない場合はnullを返す。
	 */
	public abstract String resetSharedUUID() ;

	/**
	 * 内部に持っているUUIDのチャッシュを削除し、新たにストレージからUUIDを検索して返す。
	 * @return UUIDを返す。存在しない場合はnullを返す。
	 */
	public abstract String resetUUID() ;

}
