/*
 * Holds the contents of a Dropbox info.json file as Gson binds it: an account block for the
 * personal account and one for the business account, each with a path, a host and two flags. A
 * block is null when its key is absent from the JSON.
 */
package de.lanteno.media.components.dropbox;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.rest.RestService;

@RestService
public class DropboxInfoJson {

	/**
	 * Gson fills these by field name, so the JSON keys must be exactly "personal" and "business".
	 */
	private DropboxAccountInfoJson personal;
	private DropboxAccountInfoJson business;
	
	public DropboxAccountInfoJson getPersonal() {
		return personal;
	}

	public void setPersonal(DropboxAccountInfoJson personal) {
		this.personal = personal;
	}

	public DropboxAccountInfoJson getBusiness() {
		return business;
	}

	public void setBusiness(DropboxAccountInfoJson business) {
		this.business = business;
	}


	@RestService
	public static class DropboxAccountInfoJson {
		
		private String path;
		private String host;
		/**
		 * The snake_case JSON keys are mapped here; Gson reads and writes the fields directly, so
		 * the getter names getTeam and setTeam play no part in binding.
		 */
		@SerializedName(value="is_team")
		private Boolean isTeam;
		@SerializedName(value="subscription_type")
		private Boolean subscriptionType;
		
		public String getPath() {
			return path;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		public String getHost() {
			return host;
		}
		
		public void setHost(String host) {
			this.host = host;
		}
		
		public Boolean getTeam() {
			return isTeam;
		}
		
		public void setTeam(Boolean team) {
			isTeam = team;
		}
		
		public Boolean getSubscriptionType() {
			return subscriptionType;
		}
		
		public void setSubscriptionType(Boolean subscriptionType) {
			this.subscriptionType = subscriptionType;
		}
	}
}
