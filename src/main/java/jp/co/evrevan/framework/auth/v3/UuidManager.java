package jp.co.evrevan.framework.auth.v3;

import android.content.Context;

/**
 * Moves the shared file too, under the service's name, into the app's own external files
 * directory.
 */
public class UuidManager extends jp.co.evrevan.framework.auth.v2.UuidManager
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
	protected String getSharedPath()
	{
		return context.getExternalFilesDir( null ).getAbsolutePath() + "/" + service + "/";
	}
}
