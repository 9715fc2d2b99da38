package com.ixtavik.dlna.mediarender;

/**
 * One media item pushed by a controller: what its DIDL-Lite metadata says (filled by DidlLiteParser.parse) plus the
 * stream URL and the controller it came from (set by the engine).
 */
public class DlnaMediaInfo {
	/**
	 * Package-private so DidlLiteParser fills them directly; any may be null when the metadata
	 * lacks it.
	 */
	String title;
	String artist;
	String album;
	String albumArtUri;
	String objectClass;
	/** mime type from the first res element's protocolInfo */
	String mimeType;
	/**
	 * url and clientId come from outside the DIDL-Lite and are null until their setters run.
	 */
	String url;
	String clientId;

	/** dc:title */
	public String getTitle() {
		return this.title;
	}

	/** upnp:artist, or dc:creator when there is none */
	public String getArtist() {
		return this.artist;
	}

	/** upnp:album */
	public String getAlbum() {
		return this.album;
	}

	/** upnp:class */
	public String getObjectClass() {
		return this.objectClass;
	}

	/** stream URL */
	public String getUrl() {
		return this.url;
	}

	/** upnp:albumArtURI */
	public String getAlbumArtUri() {
		return this.albumArtUri;
	}

	/**
	 * Package-private; DlnaMediaUtil falls back to it when upnp:class names no kind.
	 */
	String getMimeType() {
		return this.mimeType;
	}

	/** the controller that pushed the item */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/** upnp:class */
	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	/** stream URL */
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "MediaInfo{title=" + this.title + ", artist=" + this.artist + ", album=" + this.album
				+ ", albumArtUri=" + this.albumArtUri + ", class=" + this.objectClass + ", mime=" + this.mimeType
				+ ", url=" + this.url + ", client=" + this.clientId + "}";
	}
}
