package com.renvovik.app;

public final class R {
    private R() {
    }

    public static final class id {
        public static int badgeNotifications = 2131230870;
        public static int bottomReplyBar = 2131230814;
        public static int btnAbout = 2131230819;
        public static int btnAboutCheckUpdate = 2131230820;
        public static int btnAddFriend = 2131230821;
        public static int btnAddMedia = 2131230822;
        public static int btnAgreement = 2131230823;
        public static int btnBack = 2131230824;
        public static int btnBlacklist = 2131230825;
        public static int btnBlacklistBack = 2131230826;
        public static int btnCheckIn = 2131230827;
        public static int btnCheckUpdate = 2131230828;
        public static int btnClearHistory = 2131230829;
        public static int btnContactQQ = 2131230830;
        public static int btnCopyName = 2131230831;
        public static int btnFans = 2131230832;
        public static int btnFollow = 2131230833;
        public static int btnForumTab = 2131230834;
        public static int btnFriends = 2131230835;
        public static int btnGuide = 2131230836;
        public static int btnHistory = 2131230837;
        public static int btnHistoryBack = 2131230838;
        public static int btnHoldToTalk = 2131230839;
        public static int btnInsertAudio = 2131230840;
        public static int btnInsertLink = 2131230841;
        public static int btnJoinGroup = 2131230842;
        public static int btnLogin = 2131230843;
        public static int btnMyPosts = 2131230844;
        public static int btnMyThreads = 2131230845;
        public static int btnNotifBack = 2131230846;
        public static int btnNotifRefresh = 2131230847;
        public static int btnNotifications = 2131230848;
        public static int btnOfficialWebsite = 2131230849;
        public static int btnOpenAlipay = 2131230871;
        public static int btnOpenWechat = 2131230872;
        public static int btnPlayPause = 2131230850;
        public static int btnPrivacy = 2131230851;
        public static int btnRecordUpload = 2131230852;
        public static int btnReplyJump = 2131230853;
        public static int btnSaveAlipay = 2131230873;
        public static int btnSaveQrcode = 2131230854;
        public static int btnSaveWechat = 2131230874;
        public static int btnSearch = 2131230855;
        public static int btnSelectForum = 2131230856;
        public static int btnSelectType = 2131230857;
        public static int btnSendCode = 2131230858;
        public static int btnSendReply = 2131230859;
        public static int btnSettings = 2131230860;
        public static int btnStop = 2131230861;
        public static int btnSubmit = 2131230862;
        public static int btnSwitchMode = 2131230863;
        public static int btnTailConfig = 2131230864;
        public static int btnUnblock = 2131230865;
        public static int btnVersionHistoryBack = 2131230866;
        public static int btnViewVersionHistory = 2131230867;
        public static int btnVoiceHoldToTalk = 2131230868;
        public static int btnVoiceRecord = 2131230869;
        public static int etAccount = 2131230951;
        public static int etContent = 2131230952;
        public static int etMediaDesc = 2131230953;
        public static int etMediaUrl = 2131230954;
        public static int etPassword = 2131230955;
        public static int etReplyContent = 2131230956;
        public static int etSearch = 2131230957;
        public static int etSmsCode = 2131230958;
        public static int etTitle = 2131230959;
        public static int fabPost = 2131230963;
        public static int forumScroll = 2131230978;
        public static int forumTabs = 2131230979;
        public static int ivAlipayQr = 2131230875;
        public static int ivQrcode = 2131231013;
        public static int ivWechatQr = 2131230876;
        public static int layoutExtra = 2131231018;
        public static int layoutSmsCode = 2131231019;
        public static int recyclerBlacklist = 2131231147;
        public static int recyclerForums = 2131231148;
        public static int recyclerHistory = 2131231149;
        public static int recyclerNotifs = 2131231150;
        public static int recyclerPosts = 2131231151;
        public static int recyclerThreads = 2131231152;
        public static int recyclerVersionHistory = 2131231153;
        public static int seekAudio = 2131231182;
        public static int swipeRefresh = 2131231224;
        public static int switchDarkMode = 2131231225;
        public static int switchEnterSend = 2131231226;
        public static int switchPositionMemory = 2131231227;
        public static int switchSimpleMode = 2131231228;
        public static int switchVibration = 2131231229;
        public static int tvAboutVersion = 2131231276;
        public static int tvAudioDesc = 2131231277;
        public static int tvBlacklistEmpty = 2131231278;
        public static int tvBlockInfo = 2131231279;
        public static int tvCredits = 2131231280;
        public static int tvCurrentTime = 2131231281;
        public static int tvFloor = 2131231282;
        public static int tvFollows = 2131231283;
        public static int tvForumDesc = 2131231284;
        public static int tvForumName = 2131231285;
        public static int tvGroup = 2131231286;
        public static int tvHistoryEmpty = 2131231287;
        public static int tvHistoryMeta = 2131231288;
        public static int tvHistoryTitle = 2131231289;
        public static int tvLoginHint = 2131231290;
        public static int tvNotifBody = 2131231291;
        public static int tvNotifEmpty = 2131231292;
        public static int tvNotifTitle = 2131231293;
        public static int tvOnline = 2131231294;
        public static int tvPostAuthor = 2131231295;
        public static int tvPostContent = 2131231296;
        public static int tvPostTime = 2131231297;
        public static int tvPosts = 2131231298;
        public static int tvRegDate = 2131231299;
        public static int tvRegister = 2131231300;
        public static int tvSign = 2131231301;
        public static int tvThreadMeta = 2131231302;
        public static int tvThreadTitle = 2131231303;
        public static int tvThreads = 2131231304;
        public static int tvTotalTime = 2131231305;
        public static int tvUserGroup = 2131231306;
        public static int tvUserName = 2131231307;
        public static int tvUserStats = 2131231308;
        public static int tvUsername = 2131231309;
        public static int tvVersion = 2131231310;
        public static int tvVersionDate = 2131231311;
        public static int tvVersionHistoryEmpty = 2131231312;
        public static int tvVersionTitle = 2131231313;
        public static int tvVoiceStatus = 2131231314;

        private id() {
        }
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_variant = 2131034140;
        public static int background = 2131034143;
        public static int black = 2131034148;
        public static int card_background = 2131034159;
        public static int card_elevated = 2131034160;
        public static int dialog_background = 2131034203;
        public static int divider = 2131034208;
        public static int error = 2131034209;
        public static int info = 2131034216;
        public static int input_background = 2131034217;
        public static int input_stroke = 2131034218;
        public static int outline = 2131034872;
        public static int outline_variant = 2131034873;
        public static int primary = 2131034874;
        public static int primary_dark = 2131034875;
        public static int primary_light = 2131034878;
        public static int success = 2131034891;
        public static int surface = 2131034892;
        public static int surface_variant = 2131034893;
        public static int text_on_primary = 2131034900;
        public static int text_on_surface = 2131034901;
        public static int text_primary = 2131034902;
        public static int text_secondary = 2131034903;
        public static int text_tertiary = 2131034904;
        public static int warning = 2131034907;
        public static int white = 2131034908;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_forum_selector = 2131165305;
        public static int bg_forum_tab = 2131165306;
        public static int bg_input = 2131165307;
        public static int ic_launcher = 2131165331;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_blacklist = 2131427357;
        public static int activity_donate = 2131427369;
        public static int activity_history = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_notification = 2131427361;
        public static int activity_post = 2131427362;
        public static int activity_settings = 2131427363;
        public static int activity_thread_detail = 2131427364;
        public static int activity_thread_list = 2131427365;
        public static int activity_user_profile = 2131427366;
        public static int activity_version_history = 2131427367;
        public static int activity_voice_record = 2131427368;
        public static int dialog_audio_player = 2131427385;
        public static int dialog_insert_media = 2131427386;
        public static int item_blacklist = 2131427389;
        public static int item_forum = 2131427390;
        public static int item_forum_tab = 2131427391;
        public static int item_history = 2131427392;
        public static int item_load_more = 2131427393;
        public static int item_notification = 2131427394;
        public static int item_post = 2131427395;
        public static int item_thread = 2131427396;
        public static int item_user = 2131427397;
        public static int item_version = 2131427398;

        private layout() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689483;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }
}
