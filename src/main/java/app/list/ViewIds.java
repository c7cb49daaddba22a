/*
 * Collects the view id numbers passed to findViewById by the schedule and button fragments. The
 * first group holds literal numbers. Fields named viewId plus digits carry the same number as
 * their value, and named fields such as bandWheelId, languageSpinnerId and topButtonId are the
 * ones those fragments read. The second group copies values from R.id when this class is first
 * loaded. Every field is public static and not final, so any code can reassign one, and every
 * later reader sees the change.
 */
package app.list;

public abstract class ViewIds {
    /**
     * Each viewId field in this group holds the number spelled out in its own name, so renumbering
     * one means renaming it too.
     */
    public static int viewId2131296429 = 2131296429;
    public static int viewId2131296864 = 2131296864;
    /**
     * Band wheel in the schedule layout; ScheduleFragment casts what findViewById returns to
     * WheelView.
     */
    public static int bandWheelId = 2131296442;
    public static int viewId2131296876 = 2131296876;
    /**
     * Row text view for the band wheel; BandWheelAdapter passes it to setTextViewResource, so each
     * band label is written into it.
     */
    public static int wheelItemId = 2131296443;
    public static int viewId2131296878 = 2131296878;
    public static int viewId2131296512 = 2131296512;
    public static int viewId2131296879 = 2131296879;
    public static int viewId2131296513 = 2131296513;
    public static int viewId2131296881 = 2131296881;
    public static int viewId2131296515 = 2131296515;
    public static int viewId2131296882 = 2131296882;
    public static int viewId2131296516 = 2131296516;
    public static int viewId2131296883 = 2131296883;
    public static int viewId2131296518 = 2131296518;
    public static int viewId2131296884 = 2131296884;
    public static int viewId2131296556 = 2131296556;
    public static int viewId2131296885 = 2131296885;
    /**
     * Spinner found both in the schedule root view and through the activity; its selected position
     * indexes ScheduleFragment.languageCodes.
     */
    public static int languageSpinnerId = 2131296557;
    public static int viewId2131296887 = 2131296887;
    public static int viewId2131296558 = 2131296558;
    public static int viewId2131296889 = 2131296889;
    public static int viewId2131296559 = 2131296559;
    public static int viewId2131296896 = 2131296896;
    /**
     * TextView that showResults fills with the GMT time of the last completed query.
     */
    public static int lastUpdatedTextId = 2131296560;
    public static int viewId2131296907 = 2131296907;
    public static int viewId2131296568 = 2131296568;
    public static int viewId2131296918 = 2131296918;
    public static int viewId2131296579 = 2131296579;
    public static int viewId2131296605 = 2131296605;
    public static int viewId2131296606 = 2131296606;
    public static int viewId2131296608 = 2131296608;
    public static int viewId2131296609 = 2131296609;
    public static int viewId2131296610 = 2131296610;
    public static int viewId2131296614 = 2131296614;
    public static int viewId2131296684 = 2131296684;
    public static int viewId2131296699 = 2131296699;
    public static int viewId2131296703 = 2131296703;
    public static int viewId2131296705 = 2131296705;
    public static int viewId2131296708 = 2131296708;
    public static int viewId2131296261 = 2131296261;
    public static int viewId2131296709 = 2131296709;
    public static int viewId2131296264 = 2131296264;
    public static int viewId2131296710 = 2131296710;
    public static int viewId2131296266 = 2131296266;
    public static int viewId2131296711 = 2131296711;
    public static int viewId2131296267 = 2131296267;
    public static int viewId2131296712 = 2131296712;
    public static int viewId2131296268 = 2131296268;
    public static int viewId2131296714 = 2131296714;
    public static int viewId2131296270 = 2131296270;
    public static int viewId2131296715 = 2131296715;
    public static int viewId2131296281 = 2131296281;
    public static int viewId2131296717 = 2131296717;
    public static int viewId2131296282 = 2131296282;
    public static int viewId2131296729 = 2131296729;
    public static int viewId2131296286 = 2131296286;
    public static int viewId2131296737 = 2131296737;
    public static int viewId2131296367 = 2131296367;
    public static int viewId2131296744 = 2131296744;
    public static int viewId2131296386 = 2131296386;
    public static int viewId2131296745 = 2131296745;
    public static int viewId2131296387 = 2131296387;
    public static int viewId2131296746 = 2131296746;
    public static int viewId2131296388 = 2131296388;
    public static int viewId2131296757 = 2131296757;
    /**
     * First button of TopButtonsFragment, wired to purchaseUpgrade.
     */
    public static int topButtonId = 2131296389;
    public static int viewId2131296768 = 2131296768;
    /**
     * First button of BottomButtonsFragment, wired to the same purchaseUpgrade call.
     */
    public static int bottomButtonId = 2131296390;
    public static int viewId2131296769 = 2131296769;
    /**
     * Second button of TopButtonsFragment, with the same action as the first.
     */
    public static int secondTopButtonId = 2131296391;
    public static int viewId2131296770 = 2131296770;
    /**
     * Second button of BottomButtonsFragment, with the same action as the first.
     */
    public static int secondBottomButtonId = 2131296392;
    public static int viewId2131296771 = 2131296771;
    public static int viewId2131296398 = 2131296398;
    public static int viewId2131296772 = 2131296772;
    public static int viewId2131296399 = 2131296399;
    public static int viewId2131296806 = 2131296806;
    public static int viewId2131296400 = 2131296400;
    public static int viewId2131296807 = 2131296807;
    public static int viewId2131296401 = 2131296401;
    public static int viewId2131296809 = 2131296809;
    public static int viewId2131296402 = 2131296402;
    public static int viewId2131296816 = 2131296816;
    public static int viewId2131296403 = 2131296403;
    public static int viewId2131296836 = 2131296836;
    public static int viewId2131296404 = 2131296404;
    public static int viewId2131296855 = 2131296855;
    /**
     * Button that stores the spinner's language and reruns the schedule query.
     */
    public static int refreshButtonId = 2131296405;
    public static int viewId2131296856 = 2131296856;
    /**
     * Frequency wheel that configureWheel fills with the rows for the selected band.
     */
    public static int frequencyWheelId = 2131296422;
    public static int viewId2131296857 = 2131296857;

    /*
     * Ids without a fixed value come from the generated R.
     */
    public static int toolbar = R.id.toolbar;
    /**
     * Like the field above, this copies its R.id value once, when ViewIds is initialised; the copy
     * is a plain int, so reassigning it here leaves R.id unchanged, and the reverse also holds.
     */
    public static int tabLayout = R.id.tabLayout;
    public static int root_layout = R.id.root_layout;
    public static int app_bar = R.id.app_bar;
    public static int banner_ad = R.id.banner_ad;
    public static int banner_ad_lower = R.id.banner_ad_lower;
    public static int tab_row = R.id.tab_row;
    public static int fragment_container = R.id.fragment_container;
    public static int largeScreenContainer = R.id.largeScreenContainer;
    public static int websdr_panel = R.id.websdr_panel;
    public static int stream_player = R.id.stream_player;
    public static int status_text = R.id.status_text;
    public static int mode_spinner = R.id.mode_spinner;
    public static int stationSpinner = R.id.stationSpinner;
    public static int playPauseButton = R.id.playPauseButton;
    public static int stopButton = R.id.stopButton;
    public static int menu_reset = R.id.menu_reset;
    public static int premiumItem = R.id.premiumItem;
    public static int stationSearch = R.id.stationSearch;
    public static int timePicker = R.id.timePicker;
    public static int searchButton = R.id.searchButton;
    public static int timeCheckBox = R.id.timeCheckBox;
    public static int mapButton = R.id.mapButton;
    public static int titleText = R.id.titleText;
    public static int subtitleText = R.id.subtitleText;
    public static int frequencyText = R.id.frequencyText;
    public static int nameText = R.id.nameText;
    public static int detailText = R.id.detailText;
    public static int infoButton = R.id.infoButton;
    public static int addButton = R.id.addButton;
    public static int favouriteButton = R.id.favouriteButton;
    public static int playButton = R.id.playButton;
    public static int favouriteRow = R.id.favouriteRow;
    public static int favouriteSwitch = R.id.favouriteSwitch;
    public static int headlineText = R.id.headlineText;
    public static int logNameText = R.id.logNameText;
    public static int logDetailText = R.id.logDetailText;
    public static int countryText = R.id.countryText;
    public static int extraText = R.id.extraText;
    public static int shareButton = R.id.shareButton;
    public static int playbackButton = R.id.playbackButton;
    public static int commentText = R.id.commentText;
    public static int locationEdit = R.id.locationEdit;
    public static int statusText = R.id.statusText;
    public static int recordButton = R.id.recordButton;
    public static int saveButton = R.id.saveButton;
    public static int cancelButton = R.id.cancelButton;
    public static int locationButton = R.id.locationButton;
    public static int signalRating = R.id.signalRating;
    public static int interferenceRating = R.id.interferenceRating;
    public static int noiseRating = R.id.noiseRating;
    public static int propagationRating = R.id.propagationRating;
    public static int overallRating = R.id.overallRating;
}
