/*
 * Shows a grid of game tiles, optionally mixed with ad tiles, and passes taps to an
 * OnGameSelectionListener. onCreate builds the game list and registers a layout listener.
 * drawGames runs from that listener and from onResume; it sizes the grid on the first run and
 * again whenever the display switches between landscape and portrait. setMinLinesAndColumns
 * derives the column count and tile size from the display metrics, pads the list so every slot is
 * filled, and hands it to setItems. getViewItem then renders each position, using iListAds to
 * decide whether a position holds an ad view or a game tile.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.ads.AdProperties;
import com.evvofen.android.internal.ads.AdsListener;
import com.evvofen.android.internal.ads.AdsManager;
import com.evvofen.android.internal.ads.AdsRequestObject;
import com.evvofen.android.internal.ads.GeneralListAd;
import com.evvofen.android.internal.panel.GridViewPanel;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

public class GamesGridPanel extends GridViewPanel{

    private static final String TAG = GamesGridPanel.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * One grid entry; entries are built by initDataList or as padding, and read by getGameView
     * when the tile is bound.
     */
    public class GamesDetails{
        String gameName = "";
        int gameCode;
        int imageDrawableRes;
        /**
         * Marks an ad placeholder; adAdsToList removes entries with this flag before adding new
         * ones, and the click handler skips the usage event for them.
         */
        boolean isAd = false;
        boolean isNew = false;
        /**
         * Resolved color value, not a resource id; the discovery entry never sets it.
         */
        int backgroundColor;
    }

    // Empty tile
    public static final int GAME_EMPTY = -1;

    // Pong game
    public static final int GAME_PONG = 0;

    // 2048 game
    public static final int GAME_2048 = 1;

    // Snake game
    public static final int GAME_SNAKE = 2;

    // Copter game
    public static final int GAME_COPTER = 3;

    // Puzzle game
    public static final int GAME_PUZZLE = 4;

    // Simon game
    public static final int GAME_SIMON = 5;

    // Used for Discovery
    public static final int DISCOVER_POPULAR_GAMES = 6;

    // popular apps
    public static final int STARTAPP_POPULAR_APPS = 7;

    /**
     * Gap per tile in dp, converted to pixels and subtracted from the computed tile size; the
     * larger value is used only on a landscape tablet.
     */
    private static final int TILE_PADDING_DP = 4;
    private static final int TILE_PADDING_TABLET_LANDSCAPE_DP = 8;

    /**
     * Column floors; setMinLinesAndColumns never uses fewer columns than these, even when a tile
     * as tall as the row would not fit.
     */
    private static final int MIN_NUM_OF_TILES_TABLET_LANDSCAPE = 5;
    private static final int MIN_NUM_OF_TILES_TABLET_PORTRATE = 4;
    private static final int MIN_NUM_OF_TILES_LANDSCAPE = 4;
    private static final int MIN_NUM_OF_TILES_PORTRATE = 3;
    /**
     * Rows shown: one in landscape, two in portrait; the available height is divided by this to
     * get the starting tile size.
     */
    private static final int NUM_OF_LINES_LANDSCAPE = 1;
    private static final int NUM_OF_LINES_PORTRATE = 2;

    private static final boolean RESIZE_TO_FIT_LANDSCAPE = true;
    private static final boolean RESIZE_TO_FIT_PORTRATE = true;

    private boolean isLanscapeMode = false;
    private boolean isTablet = false;
    private boolean shouldResize = false;

    private int numOfColumns = 0;
    private int numOfLines = 0;

    /**
     * Tile edge length in pixels from the last layout pass; adAdsToList copies it as the requested
     * ad width and the base for the ad image size.
     */
    private int imageTileResize = 0;
    /**
     * Floor on the height used for tile sizing; it only has an effect if set before
     * setMinLinesAndColumns runs.
     */
    private int iContentMinHeight = 0;

    private ArrayList<GamesDetails> gamesDetailsList;

    private AdsManager iAdsManager = null;
    private boolean iAdsOn = false;
    /**
     * Ad views with their positions in the current list; isAdView and getAdFromIndex scan it on
     * every bind.
     */
    private ArrayList<GeneralListAd> iListAds = new ArrayList<>();

    /**
     * Set by onCreate so the next drawGames does the initial layout rather than waiting for an
     * orientation change.
     */
    private boolean firstRun = false;
    /**
     * Orientation seen at the last layout; drawGames compares against it to skip relayout when
     * nothing changed.
     */
    private boolean iLastLandscapeMode = false;
    private boolean iEnableAnimation;

    /**
     * Static so the pause time survives the panel being rebuilt on rotation; onResume compares
     * against it to decide whether to animate.
     */
    private static long sTimePassBetweenOrientation = 0;

    public interface OnGameSelectionListener{
        void OnGameSelected(int aGameCode, View aGameView);
    }

    private OnGameSelectionListener iOnGameSelectionListener;

    public void setOnGameSelectionListener(OnGameSelectionListener aOnGameSelectionListener) {
        this.iOnGameSelectionListener = aOnGameSelectionListener;
    }

    public OnGameSelectionListener getOnGameSelectionListener() {
        return iOnGameSelectionListener;
    }

    public GamesGridPanel(Context aContext){
        super(aContext);

        // iAdsOn is decided once here, so onCreate and onDestroy start and stop the ads manager as
        // a pair for this instance.
        if(Definitions.ENABLE_ADS) {
            iAdsManager = new AdsManager(iContext);
            iAdsOn = iAdsManager.isAdsAvailableForAppPart("GAMES");
        }else{
            iAdsOn = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Animates tiles only if more than 300 ms passed since the last pause of any instance;
        // e.g. paused at t and resumed at t+150 ms after a rotation, tiles appear without the
        // scale-in.
        if(System.currentTimeMillis() > sTimePassBetweenOrientation + 300){
            iEnableAnimation = true;
        }else{
            iEnableAnimation = false;
        }
        // Lays out the grid now in case the layout listener fired before the panel was resumed and
        // so was ignored.
        drawGames(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records when this panel left the screen so a quick recreate, as on rotation, can
        // suppress the entry animation.
        sTimePassBetweenOrientation = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(iAdsOn){
            iAdsManager.onStopUsing();
        }
    }


    @Override
    public View onCreate(Bundle savedInstanceState) {
        // Ads usage is started before the base view is built, so ad requests made during layout
        // find the manager active.
        if(iAdsOn){
            iAdsManager.onStartUsing();
        }
        View view = super.onCreate(savedInstanceState);
        view.setBackgroundColor(iContext.getResources().getColor(R.color.games_background_color));
        initDataList();
        firstRun = true;
        iGridView.setSelector(android.R.color.transparent);
        // Each layout change reruns drawGames, which is how orientation changes are detected;
        // after the first pass it does work only when landscape mode flips.
        iGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                drawGames(v);
            }
        });
        return view;
    }

    private void drawGames(View view) {
        // Skipped until resumed and given a view, since sizing depends on the panel being on
        // screen; onResume retries.
        if(isResumed() && view != null) {
            if (firstRun) {
                firstRun = false;
                iLastLandscapeMode = checkForLandscapeByScreenHeight(iContext);
                view.setBackgroundColor(iContext.getResources().getColor(R.color.games_background_color));
                setMinLinesAndColumns(view);
                setGridViewMargins();
            } else {
                boolean isCurrentLandscape = checkForLandscapeByScreenHeight(iContext);
                if (iLastLandscapeMode != isCurrentLandscape) {
                    // Rebuilds the list from scratch so filler tiles from the previous orientation
                    // are dropped before the new slot count adds its own.
                    initDataList();
                    iLastLandscapeMode = isCurrentLandscape;
                    setMinLinesAndColumns(view);
                    setGridViewMargins();
                }
            }
        }
    }

    public void setMinContentHeight(int aContentMinHeight){
        iContentMinHeight = aContentMinHeight;
    }

    @Override
    protected View getViewItem(View createdView, final Object data, int pos) {
        View view = createdView;
        // Ads and games share one position space: a position claimed in iListAds gets its ad view,
        // and any other position is bound as a game tile.
        boolean isAdView = isAdView(pos);
        if(!isAdView) {
            view = getGameView(view, data, pos);
        } else {
            view = getAdFromIndex(pos);
        }
        if(iEnableAnimation) {
            Animation anim = AnimationUtils.loadAnimation(this.iContext, R.anim.scale_in_anim);
            // Staggers tiles by 25 ms each; position 0 starts at 25 ms and position 3 at 100 ms.
            anim.setStartOffset((pos + 1) * 25);
            view.startAnimation(anim);
        }
        return view;

    }

    private View getGameView(View view, final Object data, int pos) {
        if(view == null) {
            // Inflates only when the grid did not hand back a recycled view; a recycled view is
            // rebound in full below.
            view = getLayoutInflater().inflate(R.layout.item_game, null);
        }
        final ImageView image = (ImageView) view.findViewById(R.id.imageGame);
        final GamesDetails details = (GamesDetails) data;
        // The game code is kept on the image so the click handler reports the code bound last,
        // even after recycling.
        image.setTag(details.gameCode);

        image.setImageResource(details.imageDrawableRes);
        ImageView imageNewBadge = (ImageView) view.findViewById(R.id.imageNewBadge);
        // Optional views are null-checked, so a layout without the badge or card still binds.
        if(imageNewBadge != null) {
            imageNewBadge.setVisibility(details.isNew ? View.VISIBLE : View.INVISIBLE);
        }

        CardView cardview = (CardView) view.findViewById(R.id.gameCardView);
        if(cardview != null) {
            cardview.setCardBackgroundColor(details.backgroundColor);
        }

        // Clicks are taken on the background view, while the image, whose tag holds the code, is
        // passed to the listener as the game view.
        view.findViewById(R.id.imageGameBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!details.isAd) {
                    // Usage is reported by game name; ad placeholders are not reported.
                    BIEvents.sendAppToolsUsage(details.gameName, "Games");
                }
                if (iOnGameSelectionListener != null) {
                    iOnGameSelectionListener.OnGameSelected((Integer) image.getTag(), image);
                }
            }
        });

        return view;
    }

    @Override
    protected void releaseViewItem(View view) {

    }

    /**
     * Replaces the list with the games in display order: copter, simon, puzzle, 2048, pong, snake,
     * plus the discovery tile when that feature is on.
     */
    private void initDataList(){

        gamesDetailsList = new ArrayList<>();

        // Copter game
        GamesDetails game_copter = new GamesDetails();
        game_copter.gameCode = GAME_COPTER;
        game_copter.gameName = iContext.getString(R.string.game_name_copter);
        game_copter.imageDrawableRes = R.drawable.game_icon_copter;
        game_copter.backgroundColor = iContext.getResources().getColor(R.color.games_copter_bg_color);
        gamesDetailsList.add(game_copter);

        // Simon game
        GamesDetails game_simon = new GamesDetails();
        game_simon.gameCode = GAME_SIMON;
        game_simon.gameName = iContext.getString(R.string.game_name_simon);
        game_simon.imageDrawableRes = R.drawable.game_icon_simon;
        game_simon.backgroundColor = iContext.getResources().getColor(R.color.games_simon_bg_color);
        game_simon.isNew = true;
        gamesDetailsList.add(game_simon);

        // Puzzle game
        GamesDetails game_puzzle = new GamesDetails();
        game_puzzle.gameCode = GAME_PUZZLE;
        game_puzzle.gameName = iContext.getString(R.string.game_name_puzzle);
        game_puzzle.imageDrawableRes = R.drawable.game_icon_puzzle;
        game_puzzle.backgroundColor = iContext.getResources().getColor(R.color.games_puzzle_bg_color);
        game_puzzle.isNew = false;
        gamesDetailsList.add(game_puzzle);

        // 2048 game
        GamesDetails game_2048 = new GamesDetails();
        game_2048.gameCode = GAME_2048;
        game_2048.gameName = iContext.getString(R.string.game_name_2048);
        game_2048.imageDrawableRes = R.drawable.game_icon_2048;
        game_2048.backgroundColor = iContext.getResources().getColor(R.color.games_2048_bg_color);
        gamesDetailsList.add(game_2048);

        // Pong game
        GamesDetails game_pong = new GamesDetails();
        game_pong.gameCode = GAME_PONG;
        game_pong.gameName = iContext.getString(R.string.game_name_pong);
        game_pong.imageDrawableRes = R.drawable.game_icon_pong;
        game_pong.backgroundColor = iContext.getResources().getColor(R.color.games_pong_bg_color);
        gamesDetailsList.add(game_pong);

        // Snake game
        GamesDetails game_snake = new GamesDetails();
        game_snake.gameCode = GAME_SNAKE;
        game_snake.gameName = iContext.getString(R.string.game_name_snake);
        game_snake.imageDrawableRes = R.drawable.game_icon_snake;
        game_snake.backgroundColor = iContext.getResources().getColor(R.color.games_snake_bg_color);
        gamesDetailsList.add(game_snake);

        // popular
        if(Definitions.ENABLE_DISCOVER) {
            GamesDetails game_popular = new GamesDetails();
            game_popular.gameCode = DISCOVER_POPULAR_GAMES;
            game_popular.gameName = iContext.getString(R.string.popular_games);
            game_popular.imageDrawableRes = R.drawable.game_icon_discovery;
            // The discovery tile sets no background color.
            gamesDetailsList.add(game_popular);
        }
    }

    /**
     * Recomputes rows, columns and tile size from the full display metrics rather than the view's
     * own size, then pads and publishes the list.
     */
    private void setMinLinesAndColumns(View v){
        int paddingInPixels;
        isLanscapeMode = checkForLandscapeByScreenHeight(iContext);
        isTablet = Utils.isTabletLarge(iContext) || Utils.isTabletXLarge(iContext);
        int paddingInDp = isTablet && isLanscapeMode ? TILE_PADDING_TABLET_LANDSCAPE_DP : TILE_PADDING_DP;
        paddingInPixels = Utils.getPixelsFromDps(this.iContext, paddingInDp);
        int height = getHeightFromMetric(iContext);
        // Takes the larger of the display height and the floor from setMinContentHeight.
        height = Math.max(height, iContentMinHeight);
        int width = getWidthFromMetric(iContext);
        numOfLines = isLanscapeMode ? NUM_OF_LINES_LANDSCAPE : NUM_OF_LINES_PORTRATE;

        // get the minimum number of columns
        int minNumOfColumns;
        if(isTablet){
            if(isLanscapeMode){
                minNumOfColumns = MIN_NUM_OF_TILES_TABLET_LANDSCAPE;
            }else{
                minNumOfColumns = MIN_NUM_OF_TILES_TABLET_PORTRATE;
            }
        }else{
            if(isLanscapeMode){
                minNumOfColumns = MIN_NUM_OF_TILES_LANDSCAPE;
            }else{
                minNumOfColumns = MIN_NUM_OF_TILES_PORTRATE;
            }
        }

        // Portrait phone at 1080x1920 with padding 12 px: 1920/2 = 960 per tile, 1080/960 = 1
        // column, raised to the floor of 3.
        int expectedImageSize = height / numOfLines;
        numOfColumns = width / expectedImageSize;
        numOfColumns = Math.max(minNumOfColumns, numOfColumns);

        // Three columns of 960 exceed 1080, so the tile shrinks to 1080/3 - 12 = 348.
        if(numOfColumns * expectedImageSize > width) {
            expectedImageSize = (width / numOfColumns) - paddingInPixels;
        }

        // decrease the pading
        expectedImageSize -= (numOfLines + 1) * paddingInPixels;

        imageTileResize = expectedImageSize;

        // check if we are in the right dimensions for empty screens
        int expectedEmptyPanels = (numOfColumns * numOfLines) - gamesDetailsList.size();

        // insert empty slots for proper configuration
        if(iAdsOn) {
            // With ads on, free slots become ad placeholders instead of empty tiles; the returned
            // list is the same object with ads appended.
            gamesDetailsList = adAdsToList(gamesDetailsList, expectedEmptyPanels);
        } else {
            for(int i = 0; i < expectedEmptyPanels; ++i){
                GamesDetails emptyGameDetail = new GamesDetails();
                emptyGameDetail.gameCode = GAME_EMPTY;
                emptyGameDetail.imageDrawableRes = R.drawable.empty_tile_joystick;
                emptyGameDetail.backgroundColor = iContext.getResources().getColor(R.color.games_empty_tile_bg_color);
                gamesDetailsList.add(emptyGameDetail);
            }
        }

        // show the items
        setItems(gamesDetailsList);

        if(isLanscapeMode){
        }else{
        }

        shouldResize = true;
        // Column count is set after setItems, alongside the list just published.
        iGridView.setNumColumns(numOfColumns);
    }

    /**
     * Compares the display's pixel width and height; a square display counts as portrait.
     */
    private boolean checkForLandscapeByScreenHeight(Context iContext) {
        DisplayMetrics metrics = iContext.getResources().getDisplayMetrics();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        return width > height;
    }

    private int getWidthFromMetric(Context iContext) {
        DisplayMetrics metrics = iContext.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    private int getHeightFromMetric(Context iContext) {
        DisplayMetrics metrics = iContext.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    private void setGridViewMargins(){
        if(iGridView != null){
            int padding_top = (int) iContext.getResources().getDimension(R.dimen.games_top_margin);
            int padding_side = (int) iContext.getResources().getDimension(R.dimen.games_side_margin);
            // Applies the top and side margins from resources and leaves the bottom at zero.
            iGridView.setPadding(padding_side, padding_top, padding_side, 0);
        }
    }

    /**
     * Removes old ad placeholders, appends aNumberOfAds new ones to the end of the list, ties each
     * to an inflated ad view, and requests all of them in one call. iListAds is cleared first, so
     * with no free slots the grid shows no ads.
     */
    private ArrayList<GamesDetails> adAdsToList(ArrayList<GamesDetails> iInputList, int aNumberOfAds){
        iListAds.clear();
        if(iInputList != null && aNumberOfAds > 0) {
            for(int i = 0; i < iInputList.size(); ++i){
                GamesDetails gamesDetails = iInputList.get(i);
                if(gamesDetails.isAd){
                    // Stepping the index back after a removal makes the next iteration check the
                    // element that slid into this index.
                    iInputList.remove(i);
                    --i;
                }
            }
            // Captured now because the ad callbacks may run after another layout pass changes
            // imageTileResize.
            final int innerImageSize = imageTileResize;
            LayoutInflater inflater = (LayoutInflater) iContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ArrayList<AdsRequestObject> adsRequestObjectArrayList = new ArrayList<>();
            Random randomGen = new Random();
            for(int i = 0; i < aNumberOfAds; ++i) {
                View adView = inflater.inflate(R.layout.ad_game_view, null);
                adView.setTag("ad");
                ((CardView) adView).setCardBackgroundColor(iContext.getResources().getColor(R.color.games_ads_background));
                AdsListener adListener = new AdsListener() {
                    @Override
                    public void onSuccess(View adView, AdProperties adProperties) {
                        boolean fromAppnext = false;
                        if(adProperties != null && adProperties.providerType != null){
                           fromAppnext = adProperties.providerType.equals("Appnext");
                        }

                        if(fromAppnext) {
                            View adsImage = adView.findViewById(R.id.adImageAdBadge);
                            adsImage.setVisibility(View.GONE);

                            adsImage = adView.findViewById(R.id.adImagePopularBadge);
                            adsImage.setVisibility(View.VISIBLE);

                        }else{
                            View adsImage = adView.findViewById(R.id.adImageAdBadge);
                            adsImage.setVisibility(View.VISIBLE);

                            adsImage = adView.findViewById(R.id.adImagePopularBadge);
                            adsImage.setVisibility(View.GONE);
                        }
                        TextView titleHeight = (TextView) adView.findViewById(R.id.adTitle);
                        int iTextHeight = 0;
                        if(titleHeight != null){
                            // Measured height of the title, zero before it has been measured,
                            // which then leaves more room for the image.
                            iTextHeight = titleHeight.getMeasuredHeight();
                        }
                        int paddingInDp = (isTablet && isLanscapeMode ? TILE_PADDING_TABLET_LANDSCAPE_DP : TILE_PADDING_DP);
                        int paddingInPixels = Utils.getPixelsFromDps(iContext, (paddingInDp * 2));
                        int width = innerImageSize;
                        // Image height leaves room for the title and twice the tile padding; e.g.
                        // 312 px tile, 40 px title and 24 px padding give 248 by 312.
                        int height = innerImageSize - iTextHeight - paddingInPixels;
                        // The image is resized explicitly only on SDK 19 and below.
                        if(Build.VERSION.SDK_INT <= 19) {
                            AdsManager.setImageSize(adView, iContext, height, width);
                        }
                        AdsManager.setViewPlaceholder(adView, false);
                    }

                    @Override
                    public void onError(View adView, String msg) {

                    }
                };
                GamesDetails gamesDetails = new GamesDetails();
                gamesDetails.isAd = true;
                int position =  randomGen.nextInt(iInputList.size()) + 1;
                // Each placeholder goes at the end, so with 6 games and 2 ads they sit at
                // positions 6 and 7.
                iInputList.add(gamesDetails);
                iListAds.add(new GeneralListAd(adView));
                adsRequestObjectArrayList.add(new AdsRequestObject(adView, adListener));
            }

            // assign each ad slot in the list to the next unplaced ad
            for(int i = 0; i < iInputList.size(); ++i){
                GamesDetails gamesDetails = iInputList.get(i);
                if(gamesDetails.isAd){
                    for(GeneralListAd ad : iListAds){
                        if(ad.indexInList < 0){
                            ad.indexInList = i;
                            break;
                        }
                    }
                }
            }
            int widthInPixels = innerImageSize;
            // One request covers every ad view, each with its own listener, sized to the tile
            // width.
            iAdsManager.getAd("GAMES", adsRequestObjectArrayList, widthInPixels, true);
        }
        return iInputList;
    }

    /**
     * Linear scan of iListAds for an ad assigned to this position.
     */
    public boolean isAdView(int aIndexOfPosibleAd){
        boolean result = false;
        for(GeneralListAd ad : iListAds){
            if(ad.indexInList == aIndexOfPosibleAd){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the ad view at this position, or null if none; getViewItem calls it only after
     * isAdView confirmed a match.
     */
    private View getAdFromIndex(int aIndex){
        View result = null;
        for(GeneralListAd ad : iListAds){
            if(ad.indexInList == aIndex){
                result = ad.adView;
                break;
            }
        }
        return result;
    }
}
