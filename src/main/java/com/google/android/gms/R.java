package com.google.android.gms;

public final class R {
    public static final class styleable {
        public static final int[] ActionBar = {
            2130772006, 2130772007, 2130772008, 2130772009, 2130772010,
            2130772011, 2130772012, 2130772013, 2130772014, 2130772015,
            2130772016, 2130772017, 2130772018, 2130772019, 2130772020,
            2130772021, 2130772022, 2130772023, 2130772024
        };
        public static int ActionBar_title = 0;
        public static int ActionBar_height = 1;
        public static int ActionBar_navigationMode = 2;
        public static int ActionBar_displayOptions = 3;
        public static int ActionBar_subtitle = 4;
        public static int ActionBar_titleTextStyle = 5;
        public static int ActionBar_subtitleTextStyle = 6;
        public static int ActionBar_icon = 7;
        public static int ActionBar_logo = 8;
        public static int ActionBar_divider = 9;
        public static int ActionBar_background = 10;
        public static int ActionBar_backgroundStacked = 11;
        public static int ActionBar_backgroundSplit = 12;
        public static int ActionBar_customNavigationLayout = 13;
        public static int ActionBar_homeLayout = 14;
        public static int ActionBar_progressBarStyle = 15;
        public static int ActionBar_indeterminateProgressStyle = 16;
        public static int ActionBar_progressBarPadding = 17;
        public static int ActionBar_itemPadding = 18;

        public static final int[] ActionBarLayout = {
            16842931
        };
        public static int ActionBarLayout_android_layout_gravity = 0;

        public static final int[] ActionBarWindow = {
            2130771973, 2130771974, 2130771975
        };
        public static int ActionBarWindow_windowActionBar = 0;
        public static int ActionBarWindow_windowActionBarOverlay = 1;
        public static int ActionBarWindow_windowSplitActionBar = 2;

        public static final int[] ActionMenuItemView = {
            16843071
        };
        public static int ActionMenuItemView_android_minWidth = 0;

        public static final int[] ActionMenuView = {
        };

        public static final int[] ActionMode = {
            2130772007, 2130772011, 2130772012, 2130772016, 2130772018
        };
        public static int ActionMode_height = 0;
        public static int ActionMode_titleTextStyle = 1;
        public static int ActionMode_subtitleTextStyle = 2;
        public static int ActionMode_background = 3;
        public static int ActionMode_backgroundSplit = 4;

        public static final int[] ActivityChooserView = {
            2130772075, 2130772076
        };
        public static int ActivityChooserView_initialActivityCount = 0;
        public static int ActivityChooserView_expandActivityOverflowButtonDrawable = 1;

        public static final int[] AdsAttrs = {
            2130772079, 2130772080, 2130772081
        };
        public static int AdsAttrs_adSize = 0;
        public static int AdsAttrs_adSizes = 1;
        public static int AdsAttrs_adUnitId = 2;

        public static final int[] AsyncImageView = {
            2130772133, 2130772134, 2130772135, 2130772136, 2130772137
        };
        public static int AsyncImageView_isFixedSize = 0;
        public static int AsyncImageView_forceSquare = 1;
        public static int AsyncImageView_fadeImageInOnLoad = 2;
        public static int AsyncImageView_crossFadeImage = 3;
        public static int AsyncImageView_overlayResource = 4;

        public static final int[] CompatTextView = {
            2130772078
        };
        public static int CompatTextView_textAllCaps = 0;

        public static final int[] LinearLayoutICS = {
            2130772015, 2130772054, 2130772055
        };
        public static int LinearLayoutICS_divider = 0;
        public static int LinearLayoutICS_showDividers = 1;
        public static int LinearLayoutICS_dividerPadding = 2;

        public static final int[] ListItemView = {
            2130772142
        };
        public static int ListItemView_isHeader = 0;

        public static final int[] ListSectionHeaderView = {
            2130772146
        };
        public static int ListSectionHeaderView_titleText = 0;

        public static final int[] MapAttrs = {
            2130772082, 2130772083, 2130772084, 2130772085, 2130772086,
            2130772087, 2130772088, 2130772089, 2130772090, 2130772091,
            2130772092, 2130772093, 2130772094, 2130772095
        };
        public static int MapAttrs_mapType = 0;
        public static int MapAttrs_cameraBearing = 1;
        public static int MapAttrs_cameraTargetLat = 2;
        public static int MapAttrs_cameraTargetLng = 3;
        public static int MapAttrs_cameraTilt = 4;
        public static int MapAttrs_cameraZoom = 5;
        public static int MapAttrs_uiCompass = 6;
        public static int MapAttrs_uiRotateGestures = 7;
        public static int MapAttrs_uiScrollGestures = 8;
        public static int MapAttrs_uiTiltGestures = 9;
        public static int MapAttrs_uiZoomControls = 10;
        public static int MapAttrs_uiZoomGestures = 11;
        public static int MapAttrs_useViewLifecycle = 12;
        public static int MapAttrs_zOrderOnTop = 13;

        public static final int[] MediaRouteButton = {
            16843071, 16843072, 2130771968
        };
        public static int MediaRouteButton_android_minWidth = 0;
        public static int MediaRouteButton_android_minHeight = 1;
        public static int MediaRouteButton_externalRouteEnabledDrawable = 2;

        public static final int[] MenuGroup = {
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232
        };
        public static int MenuGroup_android_enabled = 0;
        public static int MenuGroup_android_id = 1;
        public static int MenuGroup_android_visible = 2;
        public static int MenuGroup_android_menuCategory = 3;
        public static int MenuGroup_android_orderInCategory = 4;
        public static int MenuGroup_android_checkableBehavior = 5;

        public static final int[] MenuItem = {
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237,
            16843375, 2130772046, 2130772047, 2130772048, 2130772049
        };
        public static int MenuItem_android_icon = 0;
        public static int MenuItem_android_enabled = 1;
        public static int MenuItem_android_id = 2;
        public static int MenuItem_android_checked = 3;
        public static int MenuItem_android_visible = 4;
        public static int MenuItem_android_menuCategory = 5;
        public static int MenuItem_android_orderInCategory = 6;
        public static int MenuItem_android_title = 7;
        public static int MenuItem_android_titleCondensed = 8;
        public static int MenuItem_android_alphabeticShortcut = 9;
        public static int MenuItem_android_numericShortcut = 10;
        public static int MenuItem_android_checkable = 11;
        public static int MenuItem_android_onClick = 12;
        public static int MenuItem_showAsAction = 13;
        public static int MenuItem_actionLayout = 14;
        public static int MenuItem_actionViewClass = 15;
        public static int MenuItem_actionProviderClass = 16;

        public static final int[] MenuView = {
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
            16843057, 18219084
        };
        public static int MenuView_android_windowAnimationStyle = 0;
        public static int MenuView_android_itemTextAppearance = 1;
        public static int MenuView_android_horizontalDivider = 2;
        public static int MenuView_android_verticalDivider = 3;
        public static int MenuView_android_headerBackground = 4;
        public static int MenuView_android_itemBackground = 5;
        public static int MenuView_android_itemIconDisabledAlpha = 6;
        public static int MenuView_android_preserveIconSpacing = 7;

        public static final int[] PlayerSlider = {
            2130772143, 2130772144
        };
        public static int PlayerSlider_supportsHeavyAnimation = 0;
        public static int PlayerSlider_handleHeight = 1;

        public static final int[] PresetControl = {
            2130772145
        };
        public static int PresetControl_inlineLabels = 0;

        public static final int[] RoundedCornersAsyncImageView = {
            2130772138, 2130772139, 2130772140, 2130772141
        };
        public static int RoundedCornersAsyncImageView_borderWidth = 0;
        public static int RoundedCornersAsyncImageView_imageMargin = 1;
        public static int RoundedCornersAsyncImageView_cornerRadius = 2;
        public static int RoundedCornersAsyncImageView_borderColor = 3;

        public static final int[] SearchView = {
            16843039, 16843296, 16843364, 2130772059, 2130772060
        };
        public static int SearchView_android_maxWidth = 0;
        public static int SearchView_android_inputType = 1;
        public static int SearchView_android_imeOptions = 2;
        public static int SearchView_iconifiedByDefault = 3;
        public static int SearchView_queryHint = 4;

        public static final int[] SlidingMenu = {
            2130772096, 2130772097, 2130772098, 2130772099, 2130772100,
            2130772101, 2130772102, 2130772103, 2130772104, 2130772105,
            2130772106, 2130772107, 2130772108, 2130772109
        };
        public static int SlidingMenu_mode = 0;
        public static int SlidingMenu_viewAbove = 1;
        public static int SlidingMenu_viewBehind = 2;
        public static int SlidingMenu_behindOffset = 3;
        public static int SlidingMenu_behindWidth = 4;
        public static int SlidingMenu_behindScrollScale = 5;
        public static int SlidingMenu_touchModeAbove = 6;
        public static int SlidingMenu_touchModeBehind = 7;
        public static int SlidingMenu_shadowDrawable = 8;
        public static int SlidingMenu_shadowWidth = 9;
        public static int SlidingMenu_fadeEnabled = 10;
        public static int SlidingMenu_fadeDegree = 11;
        public static int SlidingMenu_selectorEnabled = 12;
        public static int SlidingMenu_selectorDrawable = 13;

        public static final int[] Spinner = {
            16842927, 16843125, 16843126, 16843362, 16843436, 16843437,
            2130772050, 2130772051, 2130772052, 2130772053
        };
        public static int Spinner_android_gravity = 0;
        public static int Spinner_android_dropDownSelector = 1;
        public static int Spinner_android_popupBackground = 2;
        public static int Spinner_android_dropDownWidth = 3;
        public static int Spinner_android_dropDownHorizontalOffset = 4;
        public static int Spinner_android_dropDownVerticalOffset = 5;
        public static int Spinner_prompt = 6;
        public static int Spinner_spinnerMode = 7;
        public static int Spinner_popupPromptView = 8;
        public static int Spinner_disableChildrenWhenDisabled = 9;

        public static final int[] Theme = {
            2130772040, 2130772041, 2130772042, 2130772043, 2130772044, 2130772045
        };
        public static int Theme_actionDropDownStyle = 0;
        public static int Theme_dropdownListPreferredItemHeight = 1;
        public static int Theme_popupMenuStyle = 2;
        public static int Theme_panelMenuListWidth = 3;
        public static int Theme_panelMenuListTheme = 4;
        public static int Theme_listChoiceBackgroundIndicator = 5;

        public static final int[] View = {
            16842970, 2130772025, 2130772026
        };
        public static int View_android_focusable = 0;
        public static int View_paddingStart = 1;
        public static int View_paddingEnd = 2;

        public static final int[] com_facebook_friend_picker_fragment = {
            2130772117
        };
        public static int com_facebook_friend_picker_fragment_multi_select = 0;

        public static final int[] com_facebook_like_view = {
            2130772128, 2130772129, 2130772130, 2130772131, 2130772132
        };
        public static int com_facebook_like_view_foreground_color = 0;
        public static int com_facebook_like_view_object_id = 1;
        public static int com_facebook_like_view_style = 2;
        public static int com_facebook_like_view_auxiliary_view_position = 3;
        public static int com_facebook_like_view_horizontal_alignment = 4;

        public static final int[] com_facebook_login_view = {
            2130772122, 2130772123, 2130772124, 2130772125
        };
        public static int com_facebook_login_view_confirm_logout = 0;
        public static int com_facebook_login_view_fetch_user_info = 1;
        public static int com_facebook_login_view_login_text = 2;
        public static int com_facebook_login_view_logout_text = 3;

        public static final int[] com_facebook_picker_fragment = {
            2130772110, 2130772111, 2130772112, 2130772113, 2130772114,
            2130772115, 2130772116
        };
        public static int com_facebook_picker_fragment_show_pictures = 0;
        public static int com_facebook_picker_fragment_extra_fields = 1;
        public static int com_facebook_picker_fragment_show_title_bar = 2;
        public static int com_facebook_picker_fragment_title_text = 3;
        public static int com_facebook_picker_fragment_done_button_text = 4;
        public static int com_facebook_picker_fragment_title_bar_background = 5;
        public static int com_facebook_picker_fragment_done_button_background = 6;

        public static final int[] com_facebook_place_picker_fragment = {
            2130772118, 2130772119, 2130772120, 2130772121
        };
        public static int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static int com_facebook_place_picker_fragment_results_limit = 1;
        public static int com_facebook_place_picker_fragment_search_text = 2;
        public static int com_facebook_place_picker_fragment_show_search_box = 3;

        public static final int[] com_facebook_profile_picture_view = {
            2130772126, 2130772127
        };
        public static int com_facebook_profile_picture_view_preset_size = 0;
        public static int com_facebook_profile_picture_view_is_cropped = 1;
    }

    public static final class xml {
        public static int player_widget_intermediate = 2131034112;
        public static int player_widget_large = 2131034113;
        public static int player_widget_small = 2131034114;
        public static int theme_amazon_search_info = 2131034115;
        public static int theme_barnesandnoble_search_info = 2131034116;
        public static int theme_debug_search_info = 2131034117;
        public static int theme_oi_search_info = 2131034118;
        public static int theme_rdio_search_info = 2131034119;
        public static int widget_synced_playlists = 2131034120;
    }

    public static final class style {
        public static int ActionButtonStyle = 2131230940;
        public static int ActivityStreamTitleStyle = 2131230960;
        public static int ActivityStreamUserLinkStyle = 2131230962;
        public static int ActivityStreamWhenStyle = 2131230961;
        public static int AdventureTextStyle = 2131230963;
        public static int AlbumShadowBackgroundStyle = 2131230915;
        public static int AutomotiveContentButton = 2131231043;
        public static int AutomotiveGridViewStyle = 2131230890;
        public static int AutomotiveListEmptyPrimaryTextStyle = 2131230886;
        public static int AutomotiveListItemPrimaryTextStyle = 2131231047;
        public static int AutomotiveListItemSecondaryTextStyle = 2131231048;
        public static int AutomotiveListItemTextBaseStyle = 2131231046;
        public static int AutomotivePlayerControls = 2131231044;
        public static int AutomotiveRoadBlockTextStyle = 2131231050;
        public static int AutomotiveSearchTextStyle = 2131231049;
        public static int AutomotiveSegmentedControl = 2131231041;
        public static int AutomotiveSegmentedControlSegment = 2131231042;
        public static int AutomotiveSingleLineTextStyle = 2131231051;
        public static int BadgeStyle = 2131230916;
        public static int BaseGridViewStyle = 2131230889;
        public static int BasePlayerFooterText = 2131230978;
        public static int ControlsParentContainer = 2131230971;
        public static int CriticsReviewText = 2131230936;
        public static int DeleteButtonStyle = 2131230942;
        public static int Dialog_ModalAnimation = 2131230988;
        public static int Dialog_ModalFadeInFadeOut = 2131230989;
        public static int Dialog_ModalFadeInSlideOut = 2131230990;
        public static int EditableListItemPrimaryTextStyle = 2131230909;
        public static int EditableListItemSecondaryTextStyle = 2131230910;
        public static int EditableListItemUnavailableStyle = 2131230911;
        public static int FooterView = 2131230977;
        public static int GridViewItemExplicitStyle = 2131230892;
        public static int GridViewItemTextBaseStyle = 2131230891;
        public static int HoloProgressBarHorizontal = 2131230872;
        public static int IntroListContainer = 2131230947;
        public static int IntroListDescription = 2131230950;
        public static int IntroListIcon = 2131230948;
        public static int IntroListTitle = 2131230949;
        public static int ListEmptyLayoutStyle = 2131230883;
        public static int ListEmptyPrimaryTextStyle = 2131230885;
        public static int ListEmptySecondaryTextStyle = 2131230887;
        public static int ListEmptyTextStyle = 2131230884;
        public static int ListErrorButtonStyle = 2131230888;
        public static int ListItemDescTextStyle = 2131230900;
        public static int ListItemDimmedTextStyle = 2131230902;
        public static int ListItemExplicitStyle = 2131230895;
        public static int ListItemPrimaryTextStyle = 2131230897;
        public static int ListItemSecondaryTextStyle = 2131230898;
        public static int ListItemTertiaryTextStyle = 2131230899;
        public static int ListItemTextBaseStyle = 2131230893;
        public static int ListItemTextPlaybackStyle = 2131230894;
        public static int ListItemTrackNumberStyle = 2131230901;
        public static int ListItemUnavailableStyle = 2131230896;
        public static int ListSectionHeader = 2131230956;
        public static int ListSectionHeaderDimensions = 2131230955;
        public static int ListViewStyle = 2131230882;
        public static int LiveEventListItemIconPrimaryTextStyle = 2131230907;
        public static int LiveEventListItemIconSecondaryTextStyle = 2131230908;
        public static int LiveEventListItemPrimaryTextStyle = 2131230905;
        public static int LiveEventListItemSecondaryTextStyle = 2131230906;
        public static int ManageDownloadsPrimaryTextStyle = 2131231039;
        public static int MegaphonePrimaryTextStyle = 2131231034;
        public static int MegaphoneSecondaryTextStyle = 2131231035;
        public static int MegaphoneTextPositioning = 2131231033;
        public static int MultipleUpgradeHeadline = 2131231008;
        public static int MultipleUpgradeSecondary = 2131231009;
        public static int MultipleUpsellBackground = 2131231010;
        public static int MultipleUpsellCheckbox = 2131231013;
        public static int MultipleUpsellDescLabel = 2131231012;
        public static int MultipleUpsellFreeStationsButton = 2131231011;
        public static int MultipleUpsellHeadline = 2131231006;
        public static int MultipleUpsellSecondary = 2131231007;
        public static int NavigationListSectionHeader = 2131230957;
        public static int NotificationShelf = 2131230999;
        public static int NotificationShelfText = 2131230996;
        public static int NotificationShelfTextPrimary = 2131230997;
        public static int NotificationShelfTextSecondary = 2131230998;
        public static int NotificationText = 2131230938;
        public static int NotificationTitle = 2131230937;
        public static int PersonalizedRadioPrimaryTextStyle = 2131231037;
        public static int PersonalizedRadioSecondaryTextStyle = 2131231038;
        public static int PillButton = 2131231036;
        public static int PlaceholderTextStyle = 2131231030;
        public static int PlaybackSettingsListItem = 2131230986;
        public static int PlayerAdInterruptionText = 2131230975;
        public static int PlayerAdUpgradeText = 2131230976;
        public static int PlayerAdvertisementTextViewHeader = 2131230967;
        public static int PlayerControlImage = 2131230969;
        public static int PlayerControls = 2131230968;
        public static int PlayerDetailSongInfo = 2131230972;
        public static int PlayerDetailsSongInfoBox = 2131230973;
        public static int PlayerListItemSmallTextStyle = 2131230913;
        public static int PlayerListItemTextStyle = 2131230912;
        public static int PlayerListItemUnavailableTextStyle = 2131230914;
        public static int PlayerListViewStyle = 2131230966;
        public static int PlayerSeekbar = 2131230970;
        public static int PlayerTextWithShadow = 2131230974;
        public static int Rdio_ActionBar_SubtitleTextStyle = 2131230868;
        public static int Rdio_ActionBar_TitleTextStyle = 2131230867;
        public static int Rdio_Spinner_DropDown_ActionBar = 2131230869;
        public static int RdioButton = 2131230943;
        public static int RdioButton_Borderless = 2131230945;
        public static int RdioButton_Grey = 2131230944;
        public static int RdioDialogTitleBarStyle = 2131230984;
        public static int RdioDialogTitleTextStyle = 2131230983;
        public static int RdioFBLoginButton = 2131230946;
        public static int RdioProgressBar = 2131230873;
        public static int RdioProgressBar_AudioFx = 2131230877;
        public static int RdioProgressBar_AutomotivePlayer = 2131231045;
        public static int RdioProgressBar_Player = 2131230875;
        public static int RdioProgressBar_PresetControl = 2131230876;
        public static int RdioProgressBar_SyncNotification = 2131230874;
        public static int RdioProgressSpinner = 2131230878;
        public static int RdioProgressSpinner_ListProgress = 2131230880;
        public static int RdioProgressSpinner_Player = 2131230965;
        public static int RdioProgressSpinner_PlaylistArtwork = 2131230964;
        public static int RdioProgressSpinner_Small = 2131230879;
        public static int RdioSwitch = 2131230939;
        public static int ReorderHandleStyle = 2131230941;
        public static int ReviewsHeaderText = 2131230935;
        public static int SearchBarTextStyle = 2131231029;
        public static int SearchViewStyle = 2131231015;
        public static int SegmentedControl = 2131231040;
        public static int SelectDownloadsPlaceholderListItemStyle = 2131231032;
        public static int SelectTakeoverIntroductionSection = 2131231026;
        public static int SelectTakeoverIntroductionSubtitle = 2131231025;
        public static int SelectTakeoverIntroductionTitle = 2131231024;
        public static int SelectTakeoverRdioLogo = 2131231055;
        public static int SettingsFocusableListItem = 2131230987;
        public static int SettingsListItem = 2131230985;
        public static int SignUpRegistrationEntry = 2131230953;
        public static int SignUpRegistrationLabel = 2131230951;
        public static int SignUpRegistrationMicroEntry = 2131230954;
        public static int SignUpRegistrationMicroLabel = 2131230952;
        public static int SourceFooterDescriptionText = 2131230931;
        public static int SourceFooterDivider = 2131230933;
        public static int SourceFooterLabelText = 2131230930;
        public static int SourceFooterMoreButton = 2131230934;
        public static int SourceFooterNumberText = 2131230932;
        public static int SourceHeaderBaseStyle = 2131230917;
        public static int SourceHeaderContainerBaseStyle = 2131230919;
        public static int SourceHeaderContainerDarkStyle = 2131230926;
        public static int SourceHeaderContainerLightStyle = 2131230922;
        public static int SourceHeaderDescriptionDarkStyle = 2131230929;
        public static int SourceHeaderDescriptionLightStyle = 2131230925;
        public static int SourceHeaderImageBaseStyle = 2131230920;
        public static int SourceHeaderMetadataContainerStyle = 2131230921;
        public static int SourceHeaderNameDarkStyle = 2131230927;
        public static int SourceHeaderNameLightStyle = 2131230923;
        public static int SourceHeaderSubtitleDarkStyle = 2131230928;
        public static int SourceHeaderSubtitleLightStyle = 2131230924;
        public static int SourceHeaderTextViewBaseStyle = 2131230918;
        public static int StationTunePresetLabel = 2131231014;
        public static int StationsOnboardingHeadingTextStyle = 2131230992;
        public static int StationsOnboardingHighlightedTextStyle = 2131230993;
        public static int StationsOnboardingPrimaryTextStyle = 2131230994;
        public static int StationsOnboardingSecondaryTextStyle = 2131230995;
        public static int StationsOnboardingTextStyle = 2131230991;
        public static int TasteProfileListItemStyle = 2131231031;
        public static int TextAppearance = 2131230862;
        public static int TextAppearance_AppCompat_Base_CompactMenu_Dialog = 2131230823;
    }
}
