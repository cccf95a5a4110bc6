/*
 * Tests the catalogue screens (home tab, categories tab, product lists with sorting and filtering,
 * search and wishlist) by building real activities with Robolectric against the backend run by the
 * base class. Each test first reads or overrides the backend's data or handlers through
 * backend.data and backend.on, then builds a screen and waits for adapter counts or shown text.
 * tab() and productList() build the two kinds of screen, scrollToEnd() pulls the next page, and
 * box() reaches a filter row's checkbox. Offline and error paths are reached by clearing the
 * shadow ConnectivityManager's network or by stopping the backend. Several tests change the shared
 * AppConfig or the cached categories, and later steps depend on those changes.
 */
package com.normevo.store787;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.normevo.store787.activities.FilterActivity2;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.ProductActivity;
import com.normevo.store787.activities.ProductDetailsActivity;
import com.normevo.store787.activities.SearchProductActivity;
import com.normevo.store787.fragments.HomeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.ShopBackend;

import java.time.Duration;
import java.util.ArrayList;

import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Filter;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue's jobs, through the real screens, service and router, and the stand-in. */
public class CatalogJobsTest extends ShopTestBase {

    /**
     * The shared config is rebuilt before each test because one test below replaces it with a copy
     * that has no sort options.
     */
    @Before
    public void settings() throws Exception {
        // what the start keeps from the init reply
        AppConfig.instance = new AppConfig(backend.data.getJSONObject("settings"));
    }

    private Activity tab(String config) throws Exception {
        // The tab container takes a JSON array of features, and this builds one with the given
        // config name.
        JSONArray features = new JSONArray().put(new JSONObject().put("feature_name", "Tab").put("config", config));
        return Robolectric.buildActivity(MainMenuTypeThree.class,
                new Intent(app, MainMenuTypeThree.class).putExtra("features", features.toString())).setup().get();
    }

    /**
     * The category model carries best-selling as its sort, and the home test expects the same
     * order.
     */
    private ProductActivity productList(String categoryId) {
        Category category = new Category();
        category.setId(categoryId);
        category.setSortOrder("best-selling");
        Intent intent = new Intent(app, ProductActivity.class).putExtra("ID", categoryId)
                .putExtra("title", "Dresses").putExtra("categorymodel", category);
        return Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
    }

    private static void scrollToEnd(RecyclerView list) {
        // Jumping to the last item and then scrolling another 10000 px moves the list past its
        // end, so the screen asks for its next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.scrollBy(0, 10000);
    }

    @Test
    public void homeShowsSliderBannersAndPagesAndOpensEachBannerType() throws Exception {
        Activity main = tab("config_shop_home");
        RecyclerView grid = main.findViewById(R.id.home_screen_collections_popular_product_gridview);
        ViewGroup banners = main.findViewById(R.id.home_screen_collections_LinearLayout);
        // slider, four banners with pictures, the first page of six products
        android.support.v4.view.ViewPager slider = ((View) banners.getParent()).findViewById(R.id.pager);
        // The counts use >= 6 + 2 because the grid's adapter holds two entries beyond the six
        // products of the first page.
        waitFor(() -> grid.getAdapter().getItemCount() >= 6 + 2 && banners.getChildCount() == 4 && slider.getAdapter() != null);
        assertEquals(3, slider.getAdapter().getCount());
        // best selling first
        assertEquals("Velvet Evening Dress", HomeFragment.products.get(0).getTitle());
        waitFor(() -> "Popular products".equals(((TextView) main.findViewById(R.id.home_screen_collections_popular_product_textview)).getText().toString()));

        scrollToEnd(grid);
        // The second page adds six more, for at least 12 products plus the two extra entries.
        waitFor(() -> grid.getAdapter().getItemCount() >= 12 + 2);

        // The expected screens follow the order of the four banners: two open lists, one opens
        // product details and one opens the container.
        String[] opens = {ProductActivity.class.getName(), ProductActivity.class.getName(),
                ProductDetailsActivity.class.getName(), MainActivityContainer.class.getName()};
        for (int i = 0; i < 4; i++) {
            banners.getChildAt(i).performClick();
            // getNextStartedActivity consumes each intent, so every pass reads the activity
            // started by that banner alone.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(opens[i], opened.getComponent().getClassName());
        }
    }

    @Test
    public void homeWithNoProductsHidesItsGridAndAsksNoMore() throws Exception {
        int[] asked = {0};
        // The handler counts the calls and answers with an empty, ended page, so a second request
        // would show in the count.
        backend.on("home_products", r -> {
            asked[0]++;
            return new JSONObject().put("products", new JSONArray()).put("end", true).put("next", "1").put("title", "Popular");
        });
        Activity main = tab("config_shop_home");
        // the grid's title goes, and no page is asked again
        waitFor(() -> asked[0] == 1 && !main.findViewById(R.id.home_screen_collections_popular_product_textview).isShown());
        // The main looper runs for a full second of wall time, long enough for any further page
        // request to be made; the count must still be 1.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, asked[0]);
    }

    @Test
    public void categoriesShowGroupsSubcategoriesAndBannerAndOpenAList() throws Exception {
        Activity main = tab("config_shop_categories");
        ExpandableListView list = main.findViewById(R.id.explist_itemCategories);
        // by pages as the list scrolls: five groups (39), then five collections (40)
        waitFor(() -> {
            // Each poll selects the last row, so the list keeps asking for pages until both pages
            // of 5 are in, 5 + 5 = 10 groups.
            list.setSelection(list.getCount() - 1);
            return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 10;
        });
        waitFor(() -> main.findViewById(R.id.categoriesPage_header_image).getVisibility() == View.VISIBLE);
        // the category lists are told of new categories and of each page of collections
        assertEquals(3, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals("category_broadcast")).map(
                i -> i.getStringExtra("type")).distinct().count());
        // Flat position 1 is group 0, so one row comes before the groups; once the group is
        // expanded, position 2 is its first child, a list whose ID is "11".
        list.performItemClick(null, 1, 0);
        assertTrue(list.isGroupExpanded(0));
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        list.performItemClick(null, 2, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("11", opened.getStringExtra("ID"));
    }

    @Test
    public void categoriesPageOnAfterAFirstPageAndEndTheSpinnerWhenSyncFailsOffline() throws Exception {
        // a first page of five collections with pagination on; scrolling brings the five groups
        JSONArray collections = backend.data.getJSONObject("catalog").getJSONArray("collections");
        // The first categories reply holds only the collections with pagination on, so the groups
        // must arrive by paging as the list scrolls.
        backend.on("categories", r -> new JSONObject().put("categories", collections).put("pagination", true));
        Activity main = tab("config_shop_categories");
        ExpandableListView list = main.findViewById(R.id.explist_itemCategories);
        waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 10;
        });

        // the sync fails as the connection drops: the spinner ends
        backend.on("categories", r -> new JSONObject().put("categories", new JSONArray()).put("pagination", true));
        boolean[] refused = {false};
        backend.on("category_pages", r -> {
            // The handler drops the network before refusing with 500, so the app sees the sync
            // fail while offline.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            refused[0] = true;
            throw new ShopBackend.Refusal(500, "down");
        });
        // The cached categories are cleared so the second tab starts a fresh sync instead of
        // showing what is cached.
        DataManager.getInstance(app).getCategories().clear();
        Activity offline = tab("config_shop_categories");
        // The spinner must end as GONE after the refusal instead of spinning on.
        waitFor(() -> refused[0] && offline.findViewById(R.id.category_progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void productListPagesSwitchesSortsAndFilters() throws Exception {
        ProductActivity screen = productList("11");
        RecyclerView list = screen.findViewById(R.id.product_recyclerview);
        // The list's adapter holds one entry past the products, so six products count as 6 + 1.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 6 + 1);
        scrollToEnd(list);
        // seven dresses in two pages
        waitFor(() -> list.getAdapter().getItemCount() == 7 + 1);
        // the empty page after them ends the list
        scrollToEnd(list);
        waitFor(() -> ((TextView) screen.findViewById(R.id.home_screen_collections_popular_product_ends_textview)).getText().toString()
                .equals(screen.getString(R.string.product_list_end)));

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The grid/list toggle in the toolbar menu switches the layout manager to a single column.
        toolbar.getMenu().performIdentifierAction(R.id.action_product_grid_list_view, 0);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        screen.findViewById(R.id.linear_layout_sort).performClick();
        ListView sorts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row 1 of the sort dialog is chosen, and the list then reloads in that order.
        sorts.performItemClick(sorts.getChildAt(1), 1, 1);
        // price, low to high
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && "Jersey Day Dress".equals(
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtView_product_name)).getText().toString()));

        screen.findViewById(R.id.linear_layout_filter).performClick();
        Intent filterIntent = shadowOf(screen).getNextStartedActivity();
        FilterActivity2 filter = Robolectric.buildActivity(FilterActivity2.class, filterIntent).setup().get();
        ListView brands = filter.findViewById(R.id.listView_filter);
        // the dresses' brands from the stand-in
        assertEquals(5, brands.getCount());
        assertEquals("Harlow", brands.getItemAtPosition(3));
        // Row 1 is the brand the reopened filter must show ticked at the end.
        box(brands, 1).performClick();
        filter.findViewById(R.id.filter_color_button).performClick();
        // The looper is run so the colour fragment's transaction completes before its view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView colours = filter.getSupportFragmentManager().findFragmentByTag("colour").getView().findViewById(R.id.listView_filter);
        // Blue's row takes the table's blue
        assertEquals(0xFF0000FF, ((ColorDrawable) colours.getChildAt(0).findViewById(R.id.view_color).getBackground()).getColor());
        box(colours, 0).performClick();
        // Blue's row scrolls off; the rows that come in stay unticked
        colours.scrollListBy(1000);
        for (int i = 0; i < colours.getChildCount(); i++) {
            assertTrue(!box(colours, i).isChecked());
        }
        filter.findViewById(R.id.filter_apply_button).performClick();
        // The filter screen's own result intent is handed back to the list, as a real return would
        // do.
        shadowOf(screen).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // Aspen's blue dresses
        waitFor(() -> list.getAdapter().getItemCount() == 2 + 1);
        // reopened, Aspen shows ticked
        screen.findViewById(R.id.linear_layout_filter).performClick();
        filter = Robolectric.buildActivity(FilterActivity2.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(box(filter.findViewById(R.id.listView_filter), 1).isChecked());

        // cushions have brands but no sizes: the size tab lists none
        ProductActivity cushions = productList("31");
        Intent[] cushionFilters = new Intent[1];
        waitFor(() -> {
            cushions.findViewById(R.id.linear_layout_filter).performClick();
            cushionFilters[0] = shadowOf(cushions).getNextStartedActivity();
            // The click is repeated until the filter intent carries a non-empty "list", so the
            // filter screen is built only once the category's filter data has loaded.
            return cushionFilters[0] != null && !((ArrayList<?>) cushionFilters[0].getSerializableExtra("list")).isEmpty();
        });
        FilterActivity2 noSizes = Robolectric.buildActivity(FilterActivity2.class, cushionFilters[0]).setup().get();
        assertTrue(((ListView) noSizes.findViewById(R.id.listView_filter)).getCount() > 0);
        // The size fragment's list must be empty for cushions even though brands exist.
        assertEquals(0, ((ListView) noSizes.getSupportFragmentManager().findFragmentByTag("size").getView()
                .findViewById(R.id.listView_filter)).getCount());
    }

    private static CheckBox box(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.checkBox_filter);
    }

    @Test
    public void emptyCategoryShowsTheEmptyMessage() {
        // Category 13 has no products, so the error view must show the empty-category message.
        ProductActivity screen = productList("13");
        TextView message = screen.findViewById(R.id.error_screen_description);
        waitFor(() -> message.isShown() && message.getText().toString().contains("no products available in this category"));
    }

    @Test
    public void withTheBackendDownTheListShowsTheErrorScreenWhoseRetryLoads() throws Exception {
        // The port is taken from the base URL in preferences, so the backend can restart at the
        // address the app already uses.
        int port = new java.net.URL(app.getSharedPreferences("BaseUrlPreference", 0).getString("base_url", "")).getPort();
        backend.stop();
        ProductActivity screen = productList("11");
        TextView message = screen.findViewById(R.id.error_screen_description);
        waitFor(() -> message.isShown() && message.getText().toString().equals(app.getString(R.string.check_internet)));
        // The backend restarts before retry is pressed, so the retry must reload the first page
        // and hide the error view.
        backend.start(port);
        screen.findViewById(R.id.error_screen_retry_btn).performClick();
        RecyclerView list = screen.findViewById(R.id.product_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 6 + 1);
        assertTrue(!screen.findViewById(R.id.error_screen_view).isShown());
    }

    @Test
    public void filtersAppliedOfflineShowTheOfflineScreenWhoseRetryLoadsTheFirstPage() {
        ProductActivity screen = productList("11");
        RecyclerView list = screen.findViewById(R.id.product_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 6 + 1);
        screen.findViewById(R.id.linear_layout_filter).performClick();
        Intent filterIntent = shadowOf(screen).getNextStartedActivity();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back before the retry.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // An empty filter list delivered while offline must show the no-connection message at
        // once, with no wait.
        shadowOf(screen).receiveResult(filterIntent, Activity.RESULT_OK, new Intent().putExtra("list", new ArrayList<Filter>()));
        TextView message = screen.findViewById(R.id.error_screen_description);
        assertTrue(message.isShown() && message.getText().toString().equals(app.getString(R.string.check_internet)));
        shadowOf(manager).setActiveNetworkInfo(online);
        screen.findViewById(R.id.error_screen_retry_btn).performClick();
        waitFor(() -> list.getAdapter().getItemCount() >= 6 + 1 && list.isShown());
    }

    @Test
    public void aListWithoutCategoryModelOrSortOptionsLoadsItsFirstPage() throws Exception {
        // The intent has no category model, and the first page must still load.
        ProductActivity screen = Robolectric.buildActivity(ProductActivity.class,
                new Intent(app, ProductActivity.class).putExtra("ID", "11").putExtra("title", "Dresses")).setup().get();
        RecyclerView list = screen.findViewById(R.id.product_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 6 + 1);

        // Rebuilding the config with an empty sort_options array also changes backend.data's
        // settings, because put changes the object in place.
        AppConfig.instance = new AppConfig(backend.data.getJSONObject("settings").put("sort_options", new JSONArray()));
        RecyclerView unsorted = productList("11").findViewById(R.id.product_recyclerview);
        waitFor(() -> unsorted.getAdapter() != null && unsorted.getAdapter().getItemCount() >= 6 + 1);
    }

    @Test
    public void searchFindsByKeywordOverPagesAndOpensAResult() {
        SearchProductActivity screen = Robolectric.buildActivity(SearchProductActivity.class).setup().get();
        EditText search = screen.findViewById(R.id.search_product_search_edittext);
        RecyclerView list = screen.findViewById(R.id.search_product_productlist_listview);
        TextView heading = screen.findViewById(R.id.search_top_title_TextView);

        search.setText("zebra");
        // The main looper's clock moves 700 ms ahead so work posted with a delay after the text
        // change can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // A search with no results shows the no-result text with the quoted keyword, and the
        // result list is hidden.
        waitFor(() -> heading.getText().toString().startsWith(screen.getString(R.string.no_search_result))
                && heading.getText().toString().contains("\"zebra\"") && !list.isShown());

        search.setText("dress");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 6 + 1);
        scrollToEnd(list);
        // the next page is added below the first
        waitFor(() -> list.getAdapter().getItemCount() > 6 + 1);

        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The details screen receives the first result's product under the "TAG" extra.
        assertEquals("p01", ((Product) opened.getSerializableExtra("TAG")).getId());
    }

    @Test
    public void aLateReplyForTheFormerKeywordLeavesTheNewSearchOnItsFirstPage() throws Exception {
        SearchProductActivity screen = Robolectric.buildActivity(SearchProductActivity.class).setup().get();
        EditText search = screen.findViewById(R.id.search_product_search_edittext);
        RecyclerView list = screen.findViewById(R.id.search_product_productlist_listview);
        search.setText("zebra");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        search.setText("dress");
        // zebra's reply (the end, next page "1") comes while "dress" waits to be sent
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 6 + 1);
    }

    @Test
    public void searchWithTheBackendDownEndsInItsMessage() {
        backend.stop();
        SearchProductActivity screen = Robolectric.buildActivity(SearchProductActivity.class).setup().get();
        TextView heading = screen.findViewById(R.id.search_top_title_TextView);
        ((EditText) screen.findViewById(R.id.search_product_search_edittext)).setText("shirt");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // With the backend down, the search must end with the no-result heading and its progress
        // bar hidden.
        waitFor(() -> heading.getText().toString().startsWith(screen.getString(R.string.no_search_result))
                && !screen.findViewById(R.id.search_product_progressbar).isShown());
    }

    @Test
    public void wishlistTapAddsSecondRemovesAndShareSendsTheLink() throws Exception {
        ProductActivity screen = productList("11");
        RecyclerView list = screen.findViewById(R.id.product_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        DataManager store = DataManager.getInstance(app);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageview_wish_icon).performClick();
        // The first tap adds the row's product both to the local wishlist and to the backend list
        // kept under this device's token.
        waitFor(() -> store.getWishList().size() == 1);
        assertEquals("p05", store.getWishList().get(0).getProduct().getId());
        assertEquals(1, backend.data.getJSONObject("catalog").getJSONObject("wishlists").getJSONArray(
                plobalapps.android.baselib.utils.AppPreferences.getInstance(app).getDeviceToken()).length());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageview_wish_icon).performClick();
        // A second tap on the same icon removes the product again, leaving the local wishlist
        // empty.
        waitFor(() -> store.getWishList().isEmpty());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageview_share_icon).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Share opens a chooser that wraps a send intent, whose text must end with the product's
        // page address for p05.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://shop.normevo.example/products/p05"));
    }
}
