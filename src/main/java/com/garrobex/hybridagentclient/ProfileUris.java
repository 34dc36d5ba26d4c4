/*
 * Helpers for addressing another user profile: one picks the id of a profile other than the
 * current user, and one builds proxy URIs for hybridclientcontentprovider.
 */
package com.garrobex.hybridagentclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.UserHandle;
import android.os.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

@TargetApi(21)
public class ProfileUris {
	private static String queryPrefix = "content://hybridclientcontentprovider/query?content://";

	public static int getOtherProfileId(Context ctx) {

		{
			UserManager um = (UserManager) ctx
					.getSystemService(Context.USER_SERVICE);
			UserHandle currentUser = android.os.Process.myUserHandle();
			if (um != null) {
				List<UserHandle> profiles = um.getUserProfiles();

				for (UserHandle profile : profiles) {
					if (!currentUser.equals(profile)) {
						// The first profile unequal to the current user wins, and its hashCode is
						// used as the id. With only one profile, the loop matches nothing and the
						// current user's own hash is returned.
						return profile.hashCode();
					}
				}
			}
		}
		return android.os.Process.myUserHandle().hashCode();
	}

	public static Uri buildProxyUri(Uri uri, int profileId, int uid) {

		try {
			String encodedUri = URLEncoder.encode(uri.toString(), "UTF-8");
			String proxyUriString = queryPrefix + profileId + "@" + encodedUri;

			Uri newUri = Uri.parse(proxyUriString);

			Uri.Builder builder = newUri.buildUpon();
			builder.fragment(Integer.toString(uid));
			newUri = builder.build();

			return newUri;

		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset, so in practice this path does not return null.
			e.printStackTrace();
			return null;
		}

	}
}
