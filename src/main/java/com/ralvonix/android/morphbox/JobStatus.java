/*
 * Lists the states a morph job can be in, from idle through upload and morphing to the end states.
 */
package com.ralvonix.android.morphbox;

public enum JobStatus
{
	JobStatus_NotActive,
	JobStatus_Uploading,
	JobStatus_Morphing,
	JobStatus_Complete,
	JobStatus_Error,
	JobStatus_Save,
	JobStatus_Limit,
	JobStatus_UploadTooBig,
	JobStatus_Disabled,
	JobStatus_UploadDone
};
