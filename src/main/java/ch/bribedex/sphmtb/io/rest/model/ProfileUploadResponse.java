package ch.bribedex.sphmtb.io.rest.model;

/**
 * Reply to a profile upload.
 */
public class ProfileUploadResponse extends BaseResponse {

}
