/*
 * Describes one content service for the content drawer: its identity, icons, sharing and liking
 * capabilities, login window sizes, metering settings, and many localization keys for prompts and
 * state HTML. Most accessors pass a stored key to FlipboardManager.instance.translateString, so
 * those fields hold keys rather than display text. The accessors that take a boolean pick between
 * a full variant and a NoSub variant of the same key. getIcon and getName walk fallback chains
 * over several fields, and copy produces a duplicate through clone.
 */
package flipboard.model;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.MathUtil;

import java.util.List;

/**
 * Implements Cloneable so that the clone() call in copy() does not throw
 * CloneNotSupportedException. Many public fields have initializers that act as defaults until
 * something assigns them.
 */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {
    /**
     * Shared default for all four tablet login page dimensions below, so each starts at 500 by 500
     * in both orientations.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;

    public String id;

    /**
     * Used by displayName() only when displayName itself is null, and then passed to
     * translateString.
     */
    public String displayNameKey;

    public String displayName;
    public String pluralShareTargetDisplayNameKey;

    public String authenticationMode;

    public String authenticationUserNameKey;

    public String authenticationEndPoint;

    public String icon16URL;
    public String icon24URL;
    public String icon32URL;
    public String icon48URL;
    public String icon64URL;
    public String icon96URL;
    public String icon128URL;
    public String icon64OpaqueURL;

    public String verifiedImageURL;

    /**
     * The NoSub variants of these lead prompts are chosen when the matching accessor is called
     * with entitled set to false.
     */
    public String callToActionLeadPromptSignInNoSub;

    public String callToActionLeadPromptUpgradeNoSub;

    public String callToActionLeadPromptSubscribeNoSub;

    public String callToActionLeadPromptSignIn;

    public String callToActionLeadPromptSignInBoldSubstring;

    public String callToActionLeadPromptSignInBoldSubstringNoSub;

    public String callToActionLeadPromptUpgrade;

    public String callToActionLeadPromptUpgradeBoldSubstring;

    public String callToActionLeadPromptUpgradeBoldSubstringNoSub;

    public String callToActionLeadPromptSubscribe;

    public String callToActionLeadPromptSubscribeBoldSubstring;

    public String callToActionLeadPromptSubscribeBoldSubstringNoSub;

    /**
     * Button titles are translated by their accessors, but the matching link fields are returned
     * as stored, without translation.
     */
    public String callToActionButtonTitleForNonSubscriber;

    public String callToActionButtonLinkForNonSubscriber;

    public String callToActionButtonTitleForNonAuthenticated;

    public String callToActionButtonLinkForNonAuthenticated;

    public String callToActionButtonTitleForNonAuthenticatedNoSub;

    public String callToActionButtonLinkForNonAuthenticatedNoSub;

    public String callToActionButtonTitleForNonSubscriberNoSub;

    public String callToActionButtonLinkForNonSubscriberNoSub;

    public String callToActionSubscribePrompt;

    public String callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated;

    public String callToActionSubscribePromptForTabletNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForTabletNonAuthenticated;

    public String callToActionSubscribePromptForSmartphoneAuthenticatedNoSub;

    public String callToActionSubscribePromptForSmartphoneAuthenticated;

    public String callToActionSubscribePromptForTabletAuthenticatedNoSub;

    public String callToActionSubscribePromptForTabletAuthenticated;

    public String callToActionUpgradePromptForTabletNoSub;

    public String callToActionUpgradePromptForTablet;

    public String callToActionUpgradePromptForSmartphoneNoSub;

    public String callToActionUpgradePromptForSmartphone;

    /**
     * State HTML fields vary by authentication state, device class and NoSub. Each accessor below
     * passes the field it chooses to translateString.
     */
    public String stateNonAuthenticatedHTML;

    public String stateNonAuthenticatedTabletHTML;

    public String stateNonAuthenticatedTabletNoSubHTML;

    public String stateNonAuthenticatedSmartphoneHTML;

    public String stateNonAuthenticatedSmartphoneNoSubHTML;

    public String stateAuthenticatedNonSubscriberTabletHTML;

    public String stateAuthenticatedNonSubscriberTabletNoSubHTML;

    public String stateAuthenticatedNonSubscriberSmartphoneHTML;

    public String stateAuthenticatedNonSubscriberSmartphoneNoSubHTML;

    public String stateAuthenticatedNonEntitledTabletHTML;

    public String stateAuthenticatedNonEntitledTabletNoSubHTML;

    public String stateAuthenticatedNonEntitledSmartphoneHTML;

    public String stateAuthenticatedNonEntitledSmartphoneNoSubHTML;

    /**
     * Whether to show comments newest first or not.
     */
    public boolean newestCommentsFirst;
    public boolean hideLikesInSocialCard;

    public boolean canCompose;

    public String singularShareItemStringKey;
    public String singularGenericItemStringKey;
    public String pluralShareItemStringKey;
    public String pluralGenericItemStringKey;

    public String shareItemPlaceholderStringKey;

    /**
     * Color to be used in 'Table of Contents' view.
     */
    public String tocServiceTileColor;

    /**
     * Key for the sign-in string shown in the TOC.
     */
    public String tocSignInTextKey;

    public String primaryShareButtonTitleKey;

    public String secondaryShareButtonTitleKey;

    public String pastTenseLikeAlertTitleKey;

    public String pastTenseShareAlertTitleKey;

    public boolean canShare;

    /**
     * canRead, showSignIn, supportsLike and supportsUnlike start true, while the other capability
     * flags start false. An unassigned flag therefore behaves differently depending on which group
     * it belongs to.
     */
    public boolean canRead = true;

    public boolean showSignIn = true;

    public boolean isSubscriptionService;

    public String shareIconStyle;

    public String subscribeWebLink;

    public String shareActionType;
    /**
     * Has no initializer, so it stays null until assigned, unlike the metering fields below.
     */
    public java.util.List<String> androidShareAppPackageName;
    public boolean supportsShareTargets;
    public boolean supportsLike = true;

    public String likeIconStyle;

    public String likeActionType;
    public boolean supportsUnlike = true;
    public java.util.List<String> contentDomainURLs;
    public boolean supportsUnreadCounts;
    public Image meteringPartnerLogo;
    /**
     * Tablet login page dimensions per orientation, each starting at DEFAULT_LOGIN_WINDOW_SIZE.
     */
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public boolean meteringShowRoadblockViewsEverywhere;

    /**
     * Metering defaults: a time unit of day, one unit per session, at most three articles per
     * session, and no minimum read count before metering is shown. Any assignment overwrites these
     * values.
     */
    public String meteringTimeUnit = "day";
    public int meteringUnitsPerSession = 1;
    public int meteringMaxArticleCountPerSession = 3;
    public int minimumReadArticlesBeforeMeteringShown = 0;
    public long meteringReadArticleExpirationTime = 2592000;
    public String meteringInterstitialBackgroundUrl = "http://cdn.example/assets/partner/interstitial.jpg";
    public String meteringRoadblockBackgroundUrl = "http://cdn.example/assets/partner/roadblock.jpg";

    public String subsectionMethodName;
    public boolean supportsMultipleSelectedShareTargets;
    /**
     * Because it is transient, Java serialization and Gson's default settings leave it out. It is
     * not restored from serialized data and comes back false after Java deserialization.
     */
    public transient boolean fromServer;
    public boolean defaultShareTextEnabled;

    @Override
    public String getIcon() {
        // Prefers the inherited icon field, then the largest URL down to the smallest. For
        // example, with only icon32URL and icon16URL set it returns icon32URL, and with none set
        // it returns null. Empty strings count as present.
        return icon != null ? icon :
                icon128URL != null ? icon128URL :
                        icon96URL != null ? icon96URL :
                                icon64URL != null ? icon64URL :
                                        icon48URL != null ? icon48URL :
                                                icon32URL != null ? icon32URL :
                                                        icon24URL != null ? icon24URL :
                                                                icon16URL != null ? icon16URL : null;
    }

    @Override
    public String getName() {
        // Falls back from title to displayName() and finally to MathUtil.formatName(id). When
        // displayName() is the one chosen, it runs twice, so its translation lookup may run twice
        // as well.
        return title != null ? title : displayName() != null ? displayName() : MathUtil.formatName(id);
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    public ConfigService copy() {
        // Stays null if clone() throws, in which case copy() returns null instead of propagating
        // the exception. Since the class implements Cloneable, that branch is not expected to run.
        ConfigService cs = null;
        try {
            cs = (ConfigService) clone();
        } catch (CloneNotSupportedException e) {
            // can't happen.
        }
        return cs;
    }

    /*
     *  Accessors to the localized strings
     */
    public String displayName() {
        // A non-null displayName is returned untranslated; only the key path goes through
        // translateString.
        return displayName != null ? displayName : FlipboardManager.instance.translateString(displayNameKey);
    }

    /**
     * Each of these accessors translates its key field at call time, so any change in the
     * manager's translation result appears on the next call without touching this object.
     */
    public String primaryShareButtonTitle() {
        return FlipboardManager.instance.translateString(primaryShareButtonTitleKey);
    }

    public String secondaryShareButtonTitle() {
        return FlipboardManager.instance.translateString(secondaryShareButtonTitleKey);
    }

    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.instance.translateString(pastTenseLikeAlertTitleKey);
    }

    public String singularShareItemString() {
        return FlipboardManager.instance.translateString(singularShareItemStringKey);
    }

    public String pluralShareItemString() {
        return FlipboardManager.instance.translateString(pluralShareItemStringKey);
    }

    public String pastTenseShareAlertTitle() {
        return FlipboardManager.instance.translateString(pastTenseShareAlertTitleKey);
    }

    public String shareItemPlaceholderString() {
        return FlipboardManager.instance.translateString(shareItemPlaceholderStringKey);
    }

    public String tocSignInText() {
        return FlipboardManager.instance.translateString(tocSignInTextKey);
    }

    public String pluralShareTargetDisplayName() {
        return FlipboardManager.instance.translateString(pluralShareTargetDisplayNameKey);
    }

    public String singularGenericItemString() {
        return FlipboardManager.instance.translateString(singularGenericItemStringKey);
    }

    public String pluralGenericItemString() {
        return FlipboardManager.instance.translateString(pluralGenericItemStringKey);
    }

    public String getVerifiedImageURLOrDefault() {
        // Only null triggers the fallback image; an empty verifiedImageURL is returned as is.
        return verifiedImageURL != null ? verifiedImageURL :
                "http://cdn.example/serviceIcons/twitter-verified-small.png";
    }

    public String callToActionLeadPromptSignIn(boolean entitled) {
        // entitled true selects the full key and false selects the NoSub key. For example,
        // callToActionLeadPromptSignIn(false) translates callToActionLeadPromptSignInNoSub.
        return FlipboardManager.instance.translateString(entitled ? callToActionLeadPromptSignIn : callToActionLeadPromptSignInNoSub);
    }

    public String callToActionLeadPromptSignInBoldSubstring(boolean entitled) {
        return FlipboardManager.instance.translateString(entitled ? callToActionLeadPromptSignInBoldSubstring : callToActionLeadPromptSignInBoldSubstringNoSub);
    }

    public String callToActionLeadPromptUpgrade(boolean entitled) {
        return FlipboardManager.instance.translateString(entitled ? callToActionLeadPromptUpgrade : callToActionLeadPromptUpgradeNoSub);
    }

    public String callToActionLeadPromptUpgradeBoldSubstring(boolean entitled) {
        return FlipboardManager.instance.translateString(entitled ? callToActionLeadPromptUpgradeBoldSubstring : callToActionLeadPromptUpgradeBoldSubstringNoSub);
    }

    public String callToActionLeadPromptSubscribe(boolean entitled) {
        return FlipboardManager.instance.translateString(entitled ? callToActionLeadPromptSubscribe : callToActionLeadPromptSubscribeNoSub);
    }

    public String callToActionLeadPromptSubscribeBoldSubstring(boolean entitled) {
        return FlipboardManager.instance.translateString(entitled ? callToActionLeadPromptSubscribeBoldSubstring : callToActionLeadPromptSubscribeBoldSubstringNoSub);
    }

    public String callToActionButtonTitleForNonAuthenticated(boolean entitled) {
        return FlipboardManager.instance.translateString(entitled ? callToActionButtonTitleForNonAuthenticated : callToActionButtonTitleForNonAuthenticatedNoSub);
    }

    public String callToActionButtonTitleForNonSubscriber(boolean entitled) {
        return FlipboardManager.instance.translateString(entitled ? callToActionButtonTitleForNonSubscriber : callToActionButtonTitleForNonSubscriberNoSub);
    }

    public String callToActionButtonLinkForNonAuthenticated(boolean entitled) {
        // Unlike the title accessors, links are returned without going through translateString.
        return entitled ? callToActionButtonLinkForNonAuthenticated : callToActionButtonLinkForNonAuthenticatedNoSub;
    }

    public String callToActionButtonLinkForNonSubscriber(boolean entitled) {
        return entitled ? callToActionButtonLinkForNonSubscriber : callToActionButtonLinkForNonSubscriberNoSub;
    }

    public String callToActionSubscribePrompt() {
        // No NoSub variant exists for this prompt, so it takes no flag.
        return FlipboardManager.instance.translateString(callToActionSubscribePrompt);
    }

    /**
     * The os flag works like entitled above: true picks the full field and false picks the NoSub
     * one.
     */
    public String callToActionSubscribePromptForTabletNonAuthenticated(boolean os) {
        return FlipboardManager.instance.translateString(os ? callToActionSubscribePromptForTabletNonAuthenticated : callToActionSubscribePromptForTabletNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated(boolean os) {
        return FlipboardManager.instance.translateString(os ? callToActionSubscribePromptForSmartphoneNonAuthenticated : callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForTabletAuthenticated(boolean os) {
        return FlipboardManager.instance.translateString(os ? callToActionSubscribePromptForTabletAuthenticated : callToActionSubscribePromptForTabletAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneAuthenticated(boolean os) {
        return FlipboardManager.instance.translateString(os ? callToActionSubscribePromptForSmartphoneAuthenticated : callToActionSubscribePromptForSmartphoneAuthenticatedNoSub);
    }

    public String callToActionUpgradePromptForTablet(boolean os) {
        return FlipboardManager.instance.translateString(os ? callToActionUpgradePromptForTablet : callToActionUpgradePromptForTabletNoSub);
    }

    public String callToActionUpgradePromptForSmartphone(boolean os) {
        return FlipboardManager.instance.translateString(os ? callToActionUpgradePromptForSmartphone : callToActionUpgradePromptForSmartphoneNoSub);
    }

    /**
     * The state HTML accessors follow the same rule, and the chosen HTML field is treated as a key
     * for translateString.
     */
    public String stateNonAuthenticatedTabletHTML(boolean os) {
        return FlipboardManager.instance.translateString(os ? stateNonAuthenticatedTabletHTML : stateNonAuthenticatedTabletNoSubHTML);
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean os) {
        return FlipboardManager.instance.translateString(os ? stateNonAuthenticatedSmartphoneHTML : stateNonAuthenticatedSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean os) {
        return FlipboardManager.instance.translateString(os ? stateAuthenticatedNonSubscriberTabletHTML : stateAuthenticatedNonSubscriberTabletNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean os) {
        return FlipboardManager.instance.translateString(os ? stateAuthenticatedNonSubscriberSmartphoneHTML : stateAuthenticatedNonSubscriberSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean os) {
        return FlipboardManager.instance.translateString(os ? stateAuthenticatedNonEntitledTabletHTML : stateAuthenticatedNonEntitledTabletNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean os) {
        return FlipboardManager.instance.translateString(os ? stateAuthenticatedNonEntitledSmartphoneHTML : stateAuthenticatedNonEntitledSmartphoneNoSubHTML);
    }

    @Override
    public int getItemType() {
        return 5;
    }
}
