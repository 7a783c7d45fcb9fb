package jp.co.evrevan.framework.auth.v2;

import android.content.Context;

/**
 * Keeps the private external copy in the app's own external files directory instead of the
 * shared external root.
 */
public class UuidManager extends jp.co.evrevan.framework.auth.v1.UuidManager
{
	public UuidManager( Context context,
		String crypt_key,
		byte[] iv,
		String service,
		String access_group,
		String shared_key )
	{
		super( context, crypt_key, iv, service, access_group, shared_key );
	}

	@Override
	protected String getPrivateExternalPath()
	{
		return context.getExternalFilesDir( null ).getAbsolutePath() + "/";
	}

	@Override
	public boolean isCompatiblePrivateKeyStorage(){
		return true;
	}

	@Override
	public boolean isCompatiblePrivateExternalKeyStorage(){
		return true;
	}

	@Override
	public boolean isCompatibleSharedKeyStorage(){
		return true;
	}
}
