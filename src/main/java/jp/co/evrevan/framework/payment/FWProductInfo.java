/*
 * Product record passed between Android components as a Parcelable. Every public field starts as
 * an empty string. The Parcel constructor reads fields back in the exact order writeToParcel
 * writes them.
 */
package jp.co.evrevan.framework.payment;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.evrevan.framework.DLog;

public class FWProductInfo implements Parcelable {
	public String id = "";
	public String productId = "";
	/**
	 * アイコン画像のpathが含まれる
	 */
	public String icon = "";
	public String name = "";
	/**
	 * 支払完了時のメッセージ
	 */
	public String message = "";
	public String price = "";
	public String title = "";
	public String description = "";

	/**
	 * Copies each field into a new instance. Because the fields are immutable Strings, the copy
	 * can be changed without affecting the original.
	 */
	public FWProductInfo clone() {
		FWProductInfo productInfo = new FWProductInfo();
		productInfo.id = this.id;
		productInfo.productId = this.productId;
		productInfo.icon = this.icon;
		productInfo.name = this.name;
		productInfo.message = this.message;
		productInfo.price = this.price;
		productInfo.title = this.title;
		productInfo.description = this.description;
		return productInfo;
	}

	public void debugInfo() {
		DLog.debug("product infomation: " + this.id);
		DLog.debug("  id: " + this.id);
		DLog.debug("  product_id: " + this.productId);
		DLog.debug("  name: " + this.name);
		DLog.debug("  icon: " + this.icon);
		DLog.debug("  sku json");
		DLog.debug("    price: " + this.price);
		DLog.debug("    title: " + this.title);
		DLog.debug("    desc: " + this.description);
	}

	public FWProductInfo() {
	}

	@Override
	public int describeContents() {
		// 0 declares that no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the private Parcel constructor; swapping two lines
		// would silently swap field values on the receiving side.
		dest.writeString(this.id);
		dest.writeString(this.productId);
		dest.writeString(this.name);
		dest.writeString(this.icon);
		dest.writeString(this.price);
		dest.writeString(this.title);
		dest.writeString(this.description);
	}

	/**
	 * Android looks up this field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<FWProductInfo> CREATOR = new Parcelable.Creator<FWProductInfo>() {

		@Override
		public FWProductInfo createFromParcel(Parcel parcel) {
			return new FWProductInfo(parcel);
		}

		@Override
		public FWProductInfo[] newArray(int size) {
			return new FWProductInfo[size];
		}

	};

	/**
	 * Reached only through CREATOR, and reads strings in the order writeToParcel wrote them.
	 */
	private FWProductInfo(Parcel parcel) {
		this.id = parcel.readString();
		this.productId = parcel.readString();
		this.name = parcel.readString();
		this.icon = parcel.readString();
		this.price = parcel.readString();
		this.title = parcel.readString();
		this.description = parcel.readString();
	}

}
