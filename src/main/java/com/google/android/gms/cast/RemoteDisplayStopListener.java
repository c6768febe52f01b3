/*
 * Completion callback for stopping a remote display: it reports failure or success to the service
 * through zzdo, then calls zzb with null whatever the outcome.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class RemoteDisplayStopListener implements OnCompleteListener<Void> {
	private CastRemoteDisplayLocalService service;

	RemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
		this.service = service;
	}

	@Override
	public final void onComplete(@NonNull Task<Void> task) {
		if (!task.isSuccessful()) {
			this.service.zzdo("Unable to stop the remote display, result unsuccessful");
		} else {
			this.service.zzdo("remote display stopped");
		}

		service.zzb(null);
	}
}
