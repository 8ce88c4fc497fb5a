/*
 * A mutable bean with no logic: every field is a String with a plain getter and setter, and each
 * defaults to null. Callers must therefore treat any unset field as null. File size and date are
 * held as preformatted text, so sorting or arithmetic on them needs parsing first.
 */
package com.torvolia.myesb.deployment.pojo;

/**
 * An adapter bundle as the console shows it: file facts, name and version from the file name,
 * the agent's state of its context, and the texts of its deploy interface.
 */
public class BundleDescriptor {

	private String filename;
	private String name;
	private String version;
	/**
	 * Both filename and location are kept; nothing here derives one from the other.
	 */
	private String location;
	/**
	 * Plain text; no date format is enforced.
	 */
	private String fileDateTime;
	private String fileSize;
	/**
	 * status and lastError are set independently; setting a status never clears lastError.
	 */
	private String status;
	private String lastError;
	private String displayName;
	private String description;
	/**
	 * image and imageMediaType are set separately and nothing ties them together, so a consumer
	 * rendering the image needs both.
	 */
	private String image;
	private String imageMediaType;
	/**
	 * businessAdapterId and adapterId are separate strings with no checked relation.
	 */
	private String businessAdapterId;
	private String adapterId;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getFileDateTime() {
		return fileDateTime;
	}

	public void setFileDateTime(String fileDateTime) {
		this.fileDateTime = fileDateTime;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImageMediaType() {
		return imageMediaType;
	}

	public void setImageMediaType(String imageMediaType) {
		this.imageMediaType = imageMediaType;
	}

	public String getBusinessAdapterId() {
		return businessAdapterId;
	}

	public void setBusinessAdapterId(String businessAdapterId) {
		this.businessAdapterId = businessAdapterId;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

}
