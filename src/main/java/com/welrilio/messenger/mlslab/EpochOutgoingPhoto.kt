/*
 * Wraps a photo upload plan with its origin, parses the plan body into a photo and builds the
 * recovery request for the upload. requireSame throws when another capture differs in origin or in
 * any compared plan field.
 */
package com.welrilio.messenger.mlslab

import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.network.EpochMediaBinaryRequest

class EpochOutgoingPhoto private constructor(
    val origin: String,
    private val plan: EpochPhotoUploadStore.Plan,
) {
    /**
     * Throws when the plan body is not photo content.
     */
    val photo = checkNotNull(DevicePhotoBody.content(plan.body)?.let(Photo::parse))

    val savedDescriptor get() = plan.descriptor

    fun recoverRequest(): EpochMediaBinaryRequest =
        EpochMediaBinaryRequest.recover(
            origin,
            plan.channel,
            plan.lookup,
            plan.source,
            photo.sender,
            plan.deadline,
        )

    /**
     * Compares the plan's binding, body, lookup, source, deadline and descriptor.
     */
    fun requireSame(other: EpochOutgoingPhoto) {
        check(
            origin == other.origin &&
                plan.binding == other.plan.binding &&
                plan.body == other.plan.body &&
                plan.lookup == other.plan.lookup &&
                plan.source == other.plan.source &&
                plan.deadline == other.plan.deadline &&
                plan.descriptor == other.plan.descriptor,
        ) { "epoch_photo_upload_changed" }
    }

    companion object {
        fun capture(origin: String, plan: EpochPhotoUploadStore.Plan): EpochOutgoingPhoto =
            EpochOutgoingPhoto(origin, plan)
    }
}
