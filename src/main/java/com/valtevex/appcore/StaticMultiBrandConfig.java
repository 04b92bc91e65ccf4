/*
 * Holds the fixed list of supported brands and switches the app's shared StaticConfig fields to
 * one brand's dealer details. A caller passes a brand name to updateStaticDetailsForBrand, which
 * resolves it to an id with the same case-insensitive scan of BRAND_NAMES that the other lookups
 * use. It then overwrites the dealer names, page links, launcher button list and both API base
 * URLs before calling StaticConfig.updateNetworkLinks. Everything lands in static fields, so the
 * last brand applied is what every later reader of StaticConfig sees.
 */
package com.valtevex.appcore;

import com.valtevex.shamanapp.R;

import java.util.ArrayList;

public class StaticMultiBrandConfig {
		
	/**
	 * Order matters only to getBrandIndexByName, which returns a list position. The ids here run 1
	 * to 3 and match the case labels in updateStaticDetailsForBrand, so an entry added here also
	 * needs its own case, or applying it changes nothing.
	 */
	public static final ArrayList<BrandObject> BRAND_NAMES = new ArrayList<BrandObject>() {
		// The double-brace initializer creates an anonymous ArrayList subclass, which is
		// Serializable, so it declares its own serialVersionUID.
		private static final long serialVersionUID = 1;
		{
			add(new BrandObject(1, "mercedes", "Mercedes", R.drawable.mycar_merc_logo, "northgatemotors"));
			add(new BrandObject(2, "volkswagen", "Volkswagen", R.drawable.mycar_vw_logo, "northgatevw"));
			add(new BrandObject(3, "honda", "Honda", R.drawable.mycar_honda_logo, "northgatehonda"));
		}
	};

	/*
	 * A method to update the static configuration details for a brand: dealer names and pages, launcher buttons and API base URLs.
	 */
    @SuppressWarnings("serial")
	public static void updateStaticDetailsForBrand(String brandName)
    {    	int bid = getBrandIdByName(brandName);
    	// An unknown or null name gives -1 from getBrandIdByName and falls to default, which
    	// leaves the previously applied brand's values in StaticConfig untouched.
    	switch (bid)
    	{    	
    	case 1:
    		
	    	// Only this case enables social media links and fills in the page links; the other two
	    	// cases disable them and set both pages to empty strings.
	    	StaticConfig.FEATURE_SOCIALMEDIA_LINKS_ENABLED = true;
	    	StaticConfig.DEALER_FULL_NAME = "Northgate Motors";
	    	StaticConfig.DEALER_MAP_SEARCH_NAME = "Northgate+Motors+Mercedes+Mumbai";
	    	StaticConfig.DEALER_FIRST_NAME = "Northgate Motors";
	    	StaticConfig.DEALER_FACEBOOK_PAGE = "https://www.facebook.com/northgatemotors";
	    	StaticConfig.DEALER_LINKEDIN_PAGE = "https://in.linkedin.com/in/northgatemotors";
	    	StaticConfig.DEALER_APPLINKS_PAGE = "http://bit.ly/exampleapp";
	    	
	    	// A fresh list replaces the shared one instead of clearing it, so any code still
	    	// holding the previous list reference keeps the old buttons. All three cases build the
	    	// same nine launchers and differ only in the My Car press icon.
	    	StaticConfig.LAUNCH_BUTTON_INFOLIST = new ArrayList<ConfigInfo.Launcher>() {
	    		private static final long serialVersionUID = 1;
	    		{
	    			// Tab launchers look up their position with
	    			// StaticConfig.getTabPositionFromName when this list is built, while Pay Now
	    			// and Hotlines pass a fragment class instead.
	    			add(new ConfigInfo.Launcher("My Car", "mycar", R.drawable.mycar_merc_press, true, 21, StaticConfig.getTabPositionFromName("mycar")));
	    			add(new ConfigInfo.Launcher("Messages", "messages", R.drawable.messages_press, true, 21, StaticConfig.getTabPositionFromName("messages")));
	    			add(new ConfigInfo.Launcher("Service", "service", R.drawable.services_press, false, 21, StaticConfig.getTabPositionFromName("service")));
	    			add(new ConfigInfo.Launcher("Pay Now", "pay_now", R.drawable.payment_press, false, 35, PaymentFragment.class));
	    			add(new ConfigInfo.Launcher("Accident", "accident", R.drawable.accidenthelp_press, false, 21, StaticConfig.getTabPositionFromName("accident")));
	    			add(new ConfigInfo.Launcher("Offers", "offers", R.drawable.offers_press, false, 21, StaticConfig.getTabPositionFromName("offers")));
	    			// Live Quote reuses the messages tab position and also carries
	    			// MessagesListFragment.REDIRECT_TO_ADVISOR_CHAT. Go Paperless does the same
	    			// with the mycar position and
	    			// MyCarBaseFragment.REDIRECT_TO_DOCUMENT_INSURANCE.
	    			add(new ConfigInfo.Launcher("Live Quote", "live_quote", R.drawable.service_quote_press, true, 21, StaticConfig.getTabPositionFromName("messages"), MessagesListFragment.REDIRECT_TO_ADVISOR_CHAT));
	    			add(new ConfigInfo.Launcher("Go Paperless", "go_paperless", R.drawable.go_paperless_press, false, 21, StaticConfig.getTabPositionFromName("mycar"), MyCarBaseFragment.REDIRECT_TO_DOCUMENT_INSURANCE));
	    			add(new ConfigInfo.Launcher("Hotlines", "hotlines", R.drawable.hotlines_home_press, false, 35, HotlinesFragment.class));
	    		}
	    	};
	    	System.out.println("Background called URL");
	    	// Both base URLs are assigned before updateNetworkLinks is called, so that call runs
	    	// with this brand's values already in place.
	    	StaticConfig.API_CMS_DEALER_BASE = "http://www.cms.example/cms/northgatemotors/";
	    	StaticConfig.API_CMS_DEALER_BASE_NEW = "http://dashboard.example/northgatemotors/apis/v2/";
	    	StaticConfig.updateNetworkLinks();
	    	break;
    	case 2:
    		
	    	StaticConfig.FEATURE_SOCIALMEDIA_LINKS_ENABLED = false;
	    	StaticConfig.DEALER_FULL_NAME = "Lakeview Autos";
	    	StaticConfig.DEALER_MAP_SEARCH_NAME = "Lakeview+Autos+Mumbai";
	    	StaticConfig.DEALER_FIRST_NAME = "Lakeview Autos";
	    	StaticConfig.DEALER_FACEBOOK_PAGE = "";
	    	StaticConfig.DEALER_LINKEDIN_PAGE = "";
	    	StaticConfig.DEALER_APPLINKS_PAGE = "http://bit.ly/exampleapp";
	    	
	    	StaticConfig.LAUNCH_BUTTON_INFOLIST = new ArrayList<ConfigInfo.Launcher>() {
	    		private static final long serialVersionUID = 1;
	    		{
	    			add(new ConfigInfo.Launcher("My Car", "mycar", R.drawable.mycar_vw_press, true, 21, StaticConfig.getTabPositionFromName("mycar")));
	    			add(new ConfigInfo.Launcher("Messages", "messages", R.drawable.messages_press, true, 21, StaticConfig.getTabPositionFromName("messages")));
	    			add(new ConfigInfo.Launcher("Service", "service", R.drawable.services_press, false, 21, StaticConfig.getTabPositionFromName("service")));
	    			add(new ConfigInfo.Launcher("Pay Now", "pay_now", R.drawable.payment_press, false, 35, PaymentFragment.class));
	    			add(new ConfigInfo.Launcher("Accident", "accident", R.drawable.accidenthelp_press, false, 21, StaticConfig.getTabPositionFromName("accident")));
	    			add(new ConfigInfo.Launcher("Offers", "offers", R.drawable.offers_press, false, 21, StaticConfig.getTabPositionFromName("offers")));
	    			add(new ConfigInfo.Launcher("Live Quote", "live_quote", R.drawable.service_quote_press, true, 21, StaticConfig.getTabPositionFromName("messages"), MessagesListFragment.REDIRECT_TO_ADVISOR_CHAT));
	    			add(new ConfigInfo.Launcher("Go Paperless", "go_paperless", R.drawable.go_paperless_press, false, 21, StaticConfig.getTabPositionFromName("mycar"), MyCarBaseFragment.REDIRECT_TO_DOCUMENT_INSURANCE));
	    			add(new ConfigInfo.Launcher("Hotlines", "hotlines", R.drawable.hotlines_home_press, false, 35, HotlinesFragment.class));
	    		}
	    	};
	    	
	    	// The path segment matches the endpoint string given for brand id 2 in BRAND_NAMES,
	    	// but it is written out here rather than read from that entry.
	    	StaticConfig.API_CMS_DEALER_BASE = "http://www.cms.example/cms/northgatevw/";
	    	StaticConfig.API_CMS_DEALER_BASE_NEW = "http://dashboard.example/northgatevw/apis/v2/";
	    	StaticConfig.updateNetworkLinks();
    		break;
    	case 3:

	    	StaticConfig.FEATURE_SOCIALMEDIA_LINKS_ENABLED = false;
	    	StaticConfig.DEALER_FULL_NAME = "Ridgeway Cars";
	    	StaticConfig.DEALER_MAP_SEARCH_NAME = "Ridgeway+Cars+Mumbai";
	    	StaticConfig.DEALER_FIRST_NAME = "Ridgeway Cars";
	    	StaticConfig.DEALER_FACEBOOK_PAGE = "";
	    	StaticConfig.DEALER_LINKEDIN_PAGE = "";
	    	StaticConfig.DEALER_APPLINKS_PAGE = "http://bit.ly/exampleapp";
	    	
	    	StaticConfig.LAUNCH_BUTTON_INFOLIST = new ArrayList<ConfigInfo.Launcher>() {
	    		private static final long serialVersionUID = 1;
	    		{
	    			add(new ConfigInfo.Launcher("My Car", "mycar", R.drawable.mycar_honda_press, true, 21, StaticConfig.getTabPositionFromName("mycar")));
	    			add(new ConfigInfo.Launcher("Messages", "messages", R.drawable.messages_press, true, 21, StaticConfig.getTabPositionFromName("messages")));
	    			add(new ConfigInfo.Launcher("Service", "service", R.drawable.services_press, false, 21, StaticConfig.getTabPositionFromName("service")));
	    			add(new ConfigInfo.Launcher("Pay Now", "pay_now", R.drawable.payment_press, false, 35, PaymentFragment.class));
	    			add(new ConfigInfo.Launcher("Accident", "accident", R.drawable.accidenthelp_press, false, 21, StaticConfig.getTabPositionFromName("accident")));
	    			add(new ConfigInfo.Launcher("Offers", "offers", R.drawable.offers_press, false, 21, StaticConfig.getTabPositionFromName("offers")));
	    			add(new ConfigInfo.Launcher("Live Quote", "live_quote", R.drawable.service_quote_press, true, 21, StaticConfig.getTabPositionFromName("messages"), MessagesListFragment.REDIRECT_TO_ADVISOR_CHAT));
	    			add(new ConfigInfo.Launcher("Go Paperless", "go_paperless", R.drawable.go_paperless_press, false, 21, StaticConfig.getTabPositionFromName("mycar"), MyCarBaseFragment.REDIRECT_TO_DOCUMENT_INSURANCE));
	    			add(new ConfigInfo.Launcher("Hotlines", "hotlines", R.drawable.hotlines_home_press, false, 35, HotlinesFragment.class));
	    		}
	    	};
	    	
	    	StaticConfig.API_CMS_DEALER_BASE = "http://www.cms.example/cms/northgatehonda/";
	    	StaticConfig.API_CMS_DEALER_BASE_NEW = "http://dashboard.example/northgatehonda/apis/v2/";
	    	StaticConfig.updateNetworkLinks();
	    	break;
    	default:
    		break;
    	}
    }
    
    /*
     * A Utility method to get the brand ID by its Name.
     */
    public static int getBrandIdByName(String name)
    {
    	// Scans BRAND_NAMES in order and stops at the first case-insensitive match, so "HONDA"
    	// gives 3. A name with no match, including null because equalsIgnoreCase(null) is false,
    	// leaves the result at -1.
    	int brandId = -1;
    	for(int i=0; i<BRAND_NAMES.size(); i++)
    	{
    		BrandObject bo = BRAND_NAMES.get(i);
    		if (bo.getBrandName().equalsIgnoreCase(name))
    		{
    			brandId = bo.getBrandId();
    			break;
    		}
    	}
    	return brandId;
    }
    
    /*
     * A Utility method to get the index of brand by its Name.
     */
    public static int getBrandIndexByName(String name)
    {
    	// Returns the list position rather than the id, so "Honda" gives 2 here but 3 from
    	// getBrandIdByName. It returns -1 when nothing matches.
    	int brandIndex = -1;
    	for(int i=0; i<BRAND_NAMES.size(); i++)
    	{
    		BrandObject bo = BRAND_NAMES.get(i);
    		if (bo.getBrandName().equalsIgnoreCase(name))
    		{
    			brandIndex = i;
    			break;
    		}
    	}
    	return brandIndex;
    }

    /*
     * A Utility method to get the full Brand Object by its Name.
     */
    public static BrandObject getBrandObjectByName(String name)
    {
    	// Stays null when no brand matches, so callers must check the result before dereferencing
    	// it.
    	BrandObject bo = null;
    	for(int i=0; i<BRAND_NAMES.size(); i++)
    	{
    		BrandObject candidate = BRAND_NAMES.get(i);
    		if (candidate.getBrandName().equalsIgnoreCase(name))
    		{
    			bo = candidate;
    			break;
    		}
    	}
    	return bo;
    }
    
    
	/**
	 * Mutable record for one brand. It holds the id used by updateStaticDetailsForBrand's switch,
	 * the name matched by the lookups, a display name, a drawable resource id for the logo, and an
	 * endpoint string.
	 */
	public static class BrandObject {
		private int _brandId = 0;
		private String _brandName = "";
		private String _displayName = "";
		private int _brandIconResId = 0;
		private String _brandEndpoint = "";
		
		/**
		 * Assigns through the setters, so the constructor arguments always overwrite the field
		 * initializers above.
		 */
		public BrandObject(int id, String brandName, String displayName, int brandIcon, String endpoint) {
			setBrandId(id);
			setBrandName(brandName);
			setDisplayName(displayName);
			setBrandIconResId(brandIcon);
			setBrandEndpoint(endpoint);
		}

		public int getBrandId() {
			return _brandId;
		}

		public void setBrandId(int _brandId) {
			this._brandId = _brandId;
		}

		public String getBrandName() {
			return _brandName;
		}

		public void setBrandName(String _brandName) {
			this._brandName = _brandName;
		}
		
		public String getDisplayName() {
			return _displayName;
		}

		public void setDisplayName(String _displayName) {
			this._displayName = _displayName;
		}

		public int getBrandIconResId() {
			return _brandIconResId;
		}

		public void setBrandIconResId(int _brandIconResId) {
			this._brandIconResId = _brandIconResId;
		}
		
		public String getBrandEndpoint() {
			return _brandEndpoint;
		}

		public void setBrandEndpoint(String _brandEndpoint) {
			this._brandEndpoint = _brandEndpoint;
		}

	}

}
