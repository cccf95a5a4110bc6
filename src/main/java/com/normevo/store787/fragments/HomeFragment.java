/*
 * Runs the store's home screen, which has a slider pager of banners, a column of collection
 * banners and a two-column product grid that loads more pages as the user scrolls. Requests go
 * through sendRequest to the host activity with a Messenger, and HomeHandler routes each reply by
 * its code to the matching on...Response method. Each counted reply lowers pendingRequests, and at
 * zero updateEmptyState decides between the content and the error view. Banner lists come from
 * DataManager's cache first, and a request is made only when the cache holds none with a usable
 * image. The product list is a static field, and its size sets the grid adapter's positions, the
 * paging bundle and the scroll trigger.
 */
package com.normevo.store787.fragments;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.normevo.store787.R;
import com.normevo.store787.activities.HostActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.ProductActivity;
import com.normevo.store787.activities.ProductDetailsActivity;
import com.normevo.store787.providers.AppDetailsProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class HomeFragment extends BaseFragment {
	
	// datas
	private ArrayList<Banner> banners;
	/**
	 * Slider banners left after filterWithImage. PopularPagerAdapter reads this list for its page
	 * count and page content, and the slider click listener reads it again to resolve a tapped
	 * page.
	 */
	private ArrayList<Banner> sliderBanners;

	/**
	 * Static, so every HomeFragment instance shares one list, and the constructor swaps in a new
	 * empty list each time one is built. Pages are appended in arrival order, and list index i
	 * sits at adapter position i + 1 because of the header row.
	 */
	public static ArrayList<Product> products;
	/**
	 * Counts requests sent through sendRequest that are still awaiting a reply. Types 11 and 38
	 * are never counted. The handlers for 2, 3, 18 and 29 decrement it only while isAdded() holds, and
	 * the wishlist handler always does. updateEmptyState runs when it reaches zero.
	 */
	int pendingRequests = 0;
	/**
	 * Paging cursor sent as TAG with every page request. It starts empty and is replaced by the
	 * TAG value of each successful product reply.
	 */
	private String paginationTag = "";
	/**
	 * Limits the offline toast to once while the list end stays in view. It is reset when the user
	 * scrolls away from the end.
	 */
	boolean internetWarningShown = false;
	
	/**
	 * Shared by every collection banner view built in showBanners. The view's tag is its index
	 * into the banners field, which is valid because showBanners is always called with that same
	 * field.
	 */
	private final View.OnClickListener bannerClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A tag of -1 or a null banners list falls to the else branch below and shows the
			// not-available toast.
			int tag =Integer.parseInt(v.getTag().toString());
			if (tag != -1 && banners!= null) {
				Banner banner = banners.get(tag);
				// Types are matched against string resources without regard to case. A type that
				// matches none of the four branches does nothing on click.
				if (banner.getType().equalsIgnoreCase(getString(R.string.category))) {
					// Long.valueOf throws on an id that is not numeric. The catch only prints it,
					// so the navigation below still runs.
					try {
						appUtility.trackEvent("banner-click", "category", banners.get(tag).getUrl(), Long.valueOf(banners.get(tag).getId()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Category and sub-category banners open the same product list screen, with
					// the banner id, title and category model as extras.
					Intent i = new Intent(v.getContext(), ProductActivity.class);
					i.putExtra("ID", banners.get(tag).getId());
					i.putExtra(getString(R.string.title), banners.get(tag).getTitle());
					i.putExtra(getString(R.string.categorymodel), banner.getCategory());					
					startActivity(i);
					getActivity()
							.overridePendingTransition(R.anim.shopify_right_in,
									R.anim.shopify_left_out);
					
				} else if (banner.getType().equalsIgnoreCase(getString(R.string.sub_categories))) {
					try {
						appUtility.trackEvent("banner-click", getString(R.string.sub_categories), banners.get(tag).getUrl(), Long.valueOf(banners.get(tag).getId()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent i = new Intent(v.getContext(), ProductActivity.class);
					i.putExtra("ID", banners.get(tag).getId());
					i.putExtra(getString(R.string.title), banners.get(tag).getTitle());
					i.putExtra(getString(R.string.categorymodel), banner.getCategory());
					startActivity(i);
					getActivity()
							.overridePendingTransition(R.anim.shopify_right_in,
									R.anim.shopify_left_out);
				}
				else if (banner.getType().equalsIgnoreCase(getString(R.string.product))) {
					try {
						appUtility.trackEvent("banner-click", "Product Detail", banners.get(tag).getUrl(), Long.valueOf(banners.get(tag).getId()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// appConfig.getProduct builds the product from the banner, and ID 0 goes
						// with it. Any failure here is sent as an error report and no screen
						// opens.
						Intent in =new Intent(activity, ProductDetailsActivity.class);
						in.putExtra("TAG", appConfig.getProduct(banner));
						in.putExtra("ID", 0);
						startActivity(in);
					} catch (Exception e) {
						new ErrorReportTask(activity, 
								e, 
								getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
					}
					
				}

				else if (banner.getType().equalsIgnoreCase(getString(R.string.webview))) {
				
					try {
						// An empty URL, or the literal text "null" in any case, skips the whole
						// webview branch quietly, with no toast.
						if (!TextUtils.isEmpty(banner.getUrl()) && !banner.getUrl().equalsIgnoreCase("null")) {
							try {
								appUtility.trackEvent("banner-click", "webview", banners.get(tag).getUrl(), Long.valueOf(banners.get(tag).getId()));
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Builds the feature_details JSON for MainActivityContainer:
							// feature_name is the banner title, or a single space when the title
							// is empty. It also holds a fixed container_id, the app details, and
							// elements_json with the webview_url.
							JSONObject featureDetails = new JSONObject();
							if (!TextUtils.isEmpty(banner.getTitle())) {
								featureDetails.put("feature_name", banner.getTitle());
							}
							else {
								featureDetails.put("feature_name", " ");
							}
							
							featureDetails.put("container_id", "4");
							JSONObject tempApp = appConfig.getAppDetails();
							featureDetails.put("app_details", tempApp);
							
							JSONObject element = new JSONObject();
							element.put("webview_url", banner.getUrl());
							
							featureDetails.put("elements_json", element);
					
							Intent intent = new Intent(activity, MainActivityContainer.class);
							intent.putExtra("feature_details", featureDetails.toString());
							startActivity(intent);
						}
					} catch (Exception e) {
						new ErrorReportTask(getActivity(), 
								e, 
								getResources().getString(R.string.app_id), 
								getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
					}
			
				}
				
			}else {
				Toast.makeText(getActivity(), getString(R.string.product_not_available), Toast.LENGTH_SHORT).show();
			}
		}
	};

	// views
	private View errorView;
	/**
	 * Part of the full-screen error view. Its text is set to the check-internet message only when
	 * the device is offline, both in updateEmptyState and in the retry handler.
	 */
	private TextView errorDescription;
	private Button retryButton;

	private ViewPager viewPager;
	private TextView titleText;
	private LinearLayout collectionsLayout;
	private CirclePageIndicator pageIndicator;
	private RelativeLayout popularProductsView;
	private RelativeLayout endView;
	private RecyclerView productRecycler;
	/**
	 * progressBar is the full-screen spinner for the first load. loadingProgress sits in the grid
	 * footer and shows while a later page is on its way.
	 */
	private ProgressBar progressBar, loadingProgress;
	private TextView endText;
	private View noMoreProductDivider;
	private ProductGridAdapter gridAdapter;
	private GridLayoutManager gridLayoutManager;
	private PopularPagerAdapter pagerAdapter;
	private DataManager dataManager;

	/**
	 * Shared provider that turns banners into products, formats prices and supplies app details
	 * for webview launches.
	 */
	private AppDetailsProvider appConfig;

	/**
	 * Guards against duplicate page requests. It is set in loadNextPage and cleared when a product
	 * reply arrives, whether or not the fragment is still added.
	 */
	private boolean loadingMore = false;
	/**
	 * Copied from the products_end flag of each successful product reply. Once true, scrolling
	 * stops asking for pages and the footer shows the end text.
	 */
	private boolean productsEnd = false;

	/**
	 * List index of the product whose wishlist icon was tapped last. onWishListResponse uses it to
	 * refresh that one grid cell.
	 */
	private int selectedIndex = -1;

	/**
	 * Handed to the host activity with each request. Incoming messages go to HomeHandler on the
	 * thread whose Looper it was created on.
	 */
	private final Messenger messenger = new Messenger(new HomeHandler());

	/**
	 * Replaces the shared static product list, so a newly built fragment starts paging from an
	 * empty list.
	 */
	public HomeFragment(){
		products = new ArrayList<Product>();
		paginationTag="";
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.getArguments();
		
		// The footer and header are inflated apart from the main layout, then handed to
		// ProductGridAdapter. They scroll inside the RecyclerView as its first and last rows.
		View view =inflater.inflate(R.layout.home_screen_page, null);
		
		View footer = inflater.inflate(R.layout.home_page_footer, this.productRecycler,false);
		endView = (RelativeLayout)footer.findViewById(R.id.home_screen_collections_popular_product_end_view);
		loadingProgress = (ProgressBar)footer.findViewById(R.id.home_screen_collections_popular_product_progress);
		endText = (TextView)footer.findViewById(R.id.home_screen_collections_popular_product_ends_textview);
		noMoreProductDivider = footer.findViewById(R.id.no_more_product_divider);
		productRecycler = (RecyclerView)view.findViewById(R.id.home_screen_collections_popular_product_gridview);
		gridLayoutManager =new GridLayoutManager(getActivity(), 2);
		productRecycler.setLayoutManager(gridLayoutManager);
		productRecycler.setHasFixedSize(true);
		// Scroll listener that drives paging. Near the end of the list it asks for the next page,
		// and elsewhere it updates the footer's end text.
		productRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// For example, with 20 products and the last visible adapter position at 17, 17 +
				// 3 = 20 >= 20, so the next page is requested. That position counts the header row
				// too.
				int lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
				// load the next page when the list end is within three items
				if (!products.isEmpty() && lastVisiblePosition + 3 >= products.size()) {
					try {
						// Only one page is requested at a time, and none once the server has
						// reported the end.
						if (!loadingMore && !productsEnd) {
							loadingProgress.setVisibility(View.VISIBLE);
							
							if (connectionDetector.isConnected()) {
								// Hides an end or error text left from before, so the footer shows
								// only the spinner while the page loads.
								if (endText.getVisibility() == View.VISIBLE) {
									endText.setVisibility(View.GONE);
									noMoreProductDivider.setVisibility(View.GONE);
								}
								loadNextPage();
							} else {
								loadingProgress.setVisibility(View.GONE);
								if (!internetWarningShown) {
									showMessage(getString(R.string.check_internet));
									internetWarningShown = true;
								}
								
							}
						}
					} catch (Exception e) {
						new ErrorReportTask(activity,
								e,
								getResources().getString(R.string.app_id),
								getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
					}
				}else {
					// Runs when the list end is not close, or the list is empty. Offline it shows
					// the end-error text once; online with productsEnd set it shows the
					// no-more-products text.
					internetWarningShown = false;
					if (!connectionDetector.isConnected()) {
						loadingProgress.setVisibility(View.GONE);
						if (endText.getVisibility() == View.GONE) {
							endText.setText(R.string.popular_product_end_error);
							endText.setVisibility(View.VISIBLE);
							noMoreProductDivider.setVisibility(View.VISIBLE);
						}
					}else if (productsEnd) {
						endText.setText(R.string.no_more_products);
						endText.setVisibility(View.VISIBLE);
						noMoreProductDivider.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		View header =inflater.inflate(R.layout.home_page_header, this.productRecycler,false);
		// The header view must be non-null, since the adapter constructor throws otherwise. true
		// picks the compact ids in ProductViewHolder.
		gridAdapter = new ProductGridAdapter(header, footer,activity,true);
		productRecycler.setAdapter(gridAdapter);
		
		titleText =(TextView)header.findViewById(R.id.home_screen_collections_popular_product_textview);
		viewPager =(ViewPager)header.findViewById(R.id.pager);
		viewPager.setVisibility(View.GONE);
		
		collectionsLayout =(LinearLayout)header.findViewById(R.id.home_screen_collections_LinearLayout);
		collectionsLayout.setVisibility(View.GONE);
		
		popularProductsView =(RelativeLayout)header.findViewById(R.id.home_screen_popularproducts_view);
		pagerAdapter =new PopularPagerAdapter(getActivity());
		// Both are shared instances keyed on the activity. onStart reads dataManager, so it must
		// be set before onStart runs.
		appConfig =AppDetailsProvider.getInstance(activity);
		dataManager = DataManager.getInstance(activity);		

		pageIndicator = (CirclePageIndicator) header.findViewById(R.id.indicator);
		pageIndicator.setVisibility(View.GONE);
		
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			
			@Override
			public int getSpanSize(int position) {
				// header and footer span the full row
				return gridAdapter.isHeader(position) || gridAdapter.isFooter(position)?gridLayoutManager.getSpanCount():1;
			}
		});
		pageIndicator.setSnap(true);
		pageIndicator.setFillColor(appUtility.getThemeColor());
		pageIndicator.setRadius(getResources().getDimension(R.dimen.top_margin_4));
		
		progressBar =(ProgressBar)view.findViewById(R.id.home_screen_progressBar);
		errorView =view.findViewById(R.id.error_HomeScreen);
		retryButton =(Button)view.findViewById(R.id.error_screen_retry_btn);
		errorDescription =(TextView)view.findViewById(R.id.error_screen_description);
		
		// Requests 11 and 38 go out when online but are never counted. Offline, the empty state is
		// settled right away, since no counted reply will come to do it.
		if (connectionDetector.isConnected()) {
			
			sendRequest(11, null);		
			sendRequest(38, null);
		}
		else {
			updateEmptyState();
		}
		// An empty shared list starts paging from the first page. A list kept from an earlier
		// instance only re-requests config 29 to refresh the grid title.
		if (products!= null && products.size() < 1) {
			if (!loadingMore) {
				if (connectionDetector.isConnected()) {
					endText.setVisibility(View.GONE);
					noMoreProductDivider.setVisibility(View.GONE);					
					// The footer spinner shows only when banners are already on screen. Otherwise
					// loadNextPage turns on the full-screen progressBar.
					if ((sliderBanners != null && sliderBanners.size() > 0) || (banners != null && banners.size() > 0)) {
						loadingProgress.setVisibility(View.VISIBLE);
					}
					
					loadNextPage();
				}
				else {
					showMessage(getString(R.string.check_internet));
					loadingMore = false;
				}
			}
		}else if (products!= null && products.size() > 0) {
			sendRequest(29, null);
		}

		// Retry sends slider, banner and product requests together, which adds 3 to
		// pendingRequests. The error view comes back only once all three have replied and nothing
		// is there to show.
		retryButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (connectionDetector.isConnected()) {
					progressBar.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
					sendRequest(2,null);
					sendRequest(3,null);

					// Resends the page at the current cursor and count. Unlike loadNextPage, it
					// carries no last product and does not set loadingMore.
					Bundle paginationBundle =new Bundle();
					paginationBundle.putString("TAG", paginationTag);
					paginationBundle.putInt("SIZE", products.size());
					sendRequest(18,paginationBundle);
				}else {
					errorView.setVisibility(View.VISIBLE);
					errorDescription.setText(getResources().getString(R.string.check_internet));
				}
				
			}
		});
		return view;
	}

	/**
	 * Builds the paging bundle and sends request 18. It sets loadingMore so that scroll events
	 * wait for the reply.
	 */
	private void loadNextPage() {
		try {
			if (connectionDetector.isConnected()) {
				loadingMore = true;
				
				try {
					Bundle paginationBundle =new Bundle();
					paginationBundle.putString("TAG", paginationTag);
					
					// A later page carries the last product shown and the count so far; for
					// example, after 20 products SIZE is 20. The first page carries SIZE 0 and the
					// TAG as it stands, which starts empty.
					if (products!= null && products.size()>0) {
						progressBar.setVisibility(View.GONE);
						paginationBundle.putSerializable(getString(R.string.product_list), products.get(products.size()-1));
						paginationBundle.putInt("SIZE", products.size());
					}else {
						// The full-screen spinner is skipped when the footer spinner is already
						// visible, so only one spinner shows at a time.
						if (loadingProgress.getVisibility() != View.VISIBLE) {
							progressBar.setVisibility(View.VISIBLE);
						}
						paginationBundle.putInt("SIZE", 0);
					}
					sendRequest(18,paginationBundle);
				} catch (Exception e) {
					new ErrorReportTask(activity,
							e,
							getResources().getString(R.string.app_id),
							getResources().getString(R.string.api_key),
							this.getClass().getSimpleName()).execute();
				}	
			}else {
				showMessage(getString(R.string.check_internet));
				loadingMore = false;
				loadingProgress.setVisibility(View.GONE);
				endText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			new ErrorReportTask(activity, e,
					getResources().getString(R.string.app_id),
					getResources().getString(R.string.api_key), getClass()
					.getSimpleName()).execute();	
		}
	}

	@Override
	public void onStart() {
		// Cached banners are used first. Each list is requested from the server only when it is
		// empty after filtering and the device is online.
		banners = filterWithImage(dataManager.getBanners());
		sliderBanners = filterWithImage(dataManager.getSliderBanners());
		if (banners != null && banners.size() != 0) {
			progressBar.setVisibility(View.GONE);			
			showBanners(banners);
		}else if (connectionDetector.isConnected()) {							
			sendRequest(3,null);
		}	
		
		// header
		if (sliderBanners != null && sliderBanners.size() != 0) {		
			showSlider();				
		}else if (connectionDetector.isConnected()) {							
			sendRequest(2,null);
		}
		
		// products			
		if (products != null && products.size() > 0) {			
			if (errorView.getVisibility() == View.VISIBLE) {
				errorView.setVisibility(View.GONE);
			}			
			if (productRecycler.getVisibility() == View.GONE) {
				popularProductsView.setVisibility(View.VISIBLE);
			}
			productRecycler.setVisibility(View.VISIBLE);
							
			if (progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.GONE);
			}		
		}
		
		// product loading item	
		if ((products != null && products.size() > 0)) {
			if (productsEnd) {				
				endText.setVisibility(View.VISIBLE);		
				noMoreProductDivider.setVisibility(View.VISIBLE);
				loadingProgress.setVisibility(View.GONE);
			}else {
				if (connectionDetector.isConnected()) {
					endText.setVisibility(View.GONE);
					noMoreProductDivider.setVisibility(View.GONE);
				}else{
					endText.setText(getString(R.string.popular_product_end_error));
					endText.setVisibility(View.VISIBLE);
					noMoreProductDivider.setVisibility(View.VISIBLE);
				}
			}			
		}
		else if (productsEnd) {				
			endText.setVisibility(View.VISIBLE);
			noMoreProductDivider.setVisibility(View.VISIBLE);
			loadingProgress.setVisibility(View.GONE);
		}else {
			if (!connectionDetector.isConnected()) {
				endText.setText(getString(R.string.internet_unavailble));
				endText.setVisibility(View.VISIBLE);
				noMoreProductDivider.setVisibility(View.VISIBLE);
			}
		}
		if (gridAdapter != null) {
			// Rebinds every row, so wishlist icons and prices follow any change made while the
			// fragment was stopped.
			gridAdapter.notifyDataSetChanged();
		}
		
		super.onStart();
	}

	/**
	 * Called only when sliderBanners is non-empty, in onStart and onSliderResponse. The adapter is
	 * attached here rather than at creation because getCount reads sliderBanners.
	 */
	private void showSlider() {
		
		productRecycler.setVisibility(View.VISIBLE);
		popularProductsView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		
		viewPager.setVisibility(View.VISIBLE);
		viewPager.setAdapter(pagerAdapter);
		
		pageIndicator.setVisibility(View.VISIBLE);
		pageIndicator.setViewPager(viewPager);				
		// Having slider content keeps the error view hidden, whatever the product and banner lists
		// hold.
		updateEmptyState();
	}

	@Override
	public void onDestroy() {
		// Hides the full-screen spinner before the base class tears the fragment down.
		progressBar.setVisibility(View.GONE);		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// the pager keeps its own current page
		viewPager.setCurrentItem(viewPager.getCurrentItem());
	}

	/**
	 * Dispatches replies by their what code: 2 slider, 3 banners, 10 wishlist, 18 products and 29
	 * config. Any other code goes to the base Handler.
	 */
	@SuppressLint("HandlerLeak")
	private class HomeHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 2:
				onSliderResponse(msg);				
				break;
				
			case 3:
				onBannersResponse(msg);
				break;
				
			case 10:
				onWishListResponse(msg);
				break;
				
			case 18:
				
				onProductsResponse(msg);
				break;
				
			case 29:
				onConfigResponse(msg);					
				break;
				
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	private void onWishListResponse(Message msg) {
		try {
			// On success, refreshes the one cell that was tapped. The decrement below runs
			// whatever the status, but it does not call updateEmptyState.
			if(msg.getData().getBoolean("REQUEST_STATUS") && gridAdapter!= null){
				if (gridAdapter.getItemViewType(0) == 0) {
					// Adds 1 to turn the list index into an adapter position, since position 0 is
					// the header. For example, selectedIndex 3 refreshes item 4.
					gridAdapter.notifyItemChanged(selectedIndex+1);				
				}else {
					gridAdapter.isHeader(selectedIndex);
				}				
			}
			pendingRequests--;
			
		} catch (Exception e) {
			e.printStackTrace();
			new ErrorReportTask(activity,
					e,
					getResources().getString(R.string.app_id),
					getResources().getString(R.string.api_key),
					this.getClass().getSimpleName()).execute();
		}
	}
	private void onConfigResponse(Message msg) {
	
		// A reply that arrives after the fragment is detached is dropped without a decrement.
		try {
			if (isAdded()) {
				Bundle data = msg.getData();		
				if (data.getBoolean("REQUEST_STATUS")) {
					
					// The config arrives as a JSON string under the config key. If the
					// product_list_title flag is false, the title is the fixed our-products text;
					// if true, it is the server's message. A missing key throws and goes to the
					// error report.
					String resp = data.getString(getString(R.string.config));					
					JSONObject jo = new JSONObject(resp);
					boolean showTitle = jo.getBoolean(getString(R.string.product_list_title));
					String message = jo.getString(getString(R.string.message));

					if (!showTitle) {
						titleText.setText(getString(R.string.our_products));
					}
					else {
						titleText.setText(message);
					}					
				}
				pendingRequests--;
				if (pendingRequests == 0) {
					updateEmptyState();
				}

			}		
		} catch (Exception e) {
			 new ErrorReportTask(getActivity(), 
					 e, 
					 getResources().getString(R.string.app_id), 
					 getResources().getString(R.string.api_key),
					 getClass().getSimpleName()).execute();
		 }
	}

	private void onProductsResponse(Message msg) {
		
		try {
			// The footer spinner is hidden for every reply, even one that arrives after the
			// fragment has left its activity.
			loadingProgress.setVisibility(View.GONE);
			boolean reqState = msg.getData().getBoolean("REQUEST_STATUS");

			if (isAdded()) {
				// Cleared first, so a page requested again below stays marked as pending.
				loadingMore =false;
				// A title sent with the page overrides the current title. Config 29, requested
				// below, may set it again.
				if(msg.getData().containsKey(getString(R.string.product_list_title))){
					String plTitle = msg.getData().getString(getString(R.string.product_list_title));
					titleText.setText(plTitle);
				}
				if (reqState) {
					productsEnd = msg.getData().getBoolean("products_end");
					paginationTag = msg.getData().getString("TAG");
				
					// A non-empty page is appended to the shared list, and config 29 is requested
					// again, adding one to pendingRequests.
					ArrayList<Product> list = (ArrayList<Product>)msg.getData().getSerializable(getResources().getString(R.string.product_list));				
					
					if (list != null && list.size() > 0) {
						sendRequest(29,null);
						products.addAll(list);
						
						gridAdapter.notifyDataSetChanged();
						
						productRecycler.setVisibility(View.VISIBLE);
						popularProductsView.setVisibility(View.VISIBLE);
						titleText.setVisibility(View.VISIBLE);

						if (progressBar.getVisibility() == View.VISIBLE) {
							progressBar.setVisibility(View.GONE);
						}
					}else if(products != null && products.size() >= 1){
						if (productsEnd) {
							endText.setVisibility(View.VISIBLE);
							noMoreProductDivider.setVisibility(View.VISIBLE);
							endText.setText(getString(R.string.product_list_end));
							loadingProgress.setVisibility(View.GONE);
						}else {
							// request for next page again
							loadingProgress.setVisibility(View.VISIBLE);
							loadNextPage();
						}
						progressBar.setVisibility(View.GONE);	
					}else if (products == null || products.size() < 1) {
						if (productsEnd) {
							productRecycler.setVisibility(View.GONE);
							popularProductsView.setVisibility(View.GONE);
							titleText.setVisibility(View.GONE);
						}else {
							productRecycler.setVisibility(View.VISIBLE);
							popularProductsView.setVisibility(View.VISIBLE);
							titleText.setVisibility(View.VISIBLE);
							// request for next page again
							loadingProgress.setVisibility(View.VISIBLE);
							loadNextPage();
						}
					}								
				}else {
					// On a failed reply, keeps the products already shown and puts the end-error
					// text in the footer. With nothing shown, it hides the products section and
					// shows the same text whether or not a status came with the reply.
					if (products != null && products.size() >= 1) {
						loadingProgress.setVisibility(View.GONE);
						endText.setText(getString(R.string.popular_product_end_error));
						endText.setVisibility(View.VISIBLE);
					}else {
						
						popularProductsView.setVisibility(View.GONE);
						titleText.setVisibility(View.GONE);
						noMoreProductDivider.setVisibility(View.VISIBLE);
						String status = "";
						
						if (msg.getData().containsKey(getString(R.string.status))) {
							status = msg.getData().getString(getString(R.string.status));								
							String message = msg.getData().getString(getString(R.string.message));								
							loadingProgress.setVisibility(View.GONE);
							
							endText.setText(getString(R.string.popular_product_end_error));
							endText.setVisibility(View.VISIBLE);
						}else {							
							loadingProgress.setVisibility(View.GONE);
							endText.setText(getString(R.string.popular_product_end_error));
							endText.setVisibility(View.VISIBLE);
						}												
					}
				}				
			
				// Runs for every reply handled while added, success or not, so that the in-flight
				// count falls back to zero.
				pendingRequests--;
				if (pendingRequests == 0) {
					updateEmptyState();
				}
			}else{
				loadingMore =false;
			}
		} catch (Exception e) {
			new ErrorReportTask(activity,
					 e,
					 getResources().getString(R.string.app_id),
					 getResources().getString(R.string.api_key),
					 this.getClass().getSimpleName()).execute();
		}
	}

	// this method provides, the header for the home page from service
	void onSliderResponse(Message msg) {
		
		// The status is read before the try, and the decrement below happens only while isAdded()
		// holds.
		boolean headerState = msg.getData().getBoolean("REQUEST_STATUS");		
		try {
			if (isAdded()) {
				if (headerState) {
					// The slider list is read again from dataManager rather than from the
					// message.
					sliderBanners = filterWithImage(dataManager.getSliderBanners());
					
					if (sliderBanners.size() > 0) {
						showSlider();
					}
					else {
						// An empty filtered list counts as a failure, so the pager and its
						// indicator are hidden below.
						headerState = false;
					}
				}		
				if (!headerState) {
					pageIndicator.setVisibility(View.GONE);
					viewPager.setVisibility(View.GONE);
				}
				
				pendingRequests--;
				if (pendingRequests == 0) {
					updateEmptyState();
				}
			}
		} catch (Exception e) {
			new ErrorReportTask(getActivity(),
					e,
					getResources().getString(R.string.app_id),
					getResources().getString(R.string.api_key),
					getClass().getSimpleName()).execute();
		}
	}

	/**
	 * Keeps banners whose image URL is non-empty and not the literal text "null" in any case. For
	 * example, from three banners with a valid URL, no image and "NULL", only the first is kept.
	 * The input must be non-null; the result is always a new list.
	 */
	private ArrayList<Banner> filterWithImage(ArrayList<Banner> rawBanners) {
		ArrayList<Banner> filteredBanners = new ArrayList<Banner>();

		for (int i = 0; i < rawBanners.size(); i++) {
			Banner tempBanner = rawBanners.get(i);
			ProductImage tempImage = tempBanner.getImage();
			
			if (tempImage != null) {
				String url = tempImage.getUrl();
		
				if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("null")) {
					filteredBanners.add(tempBanner);
				}
			}
		}
		return filteredBanners;
	}

	// these methods help you to get the banners from service
	void onBannersResponse(Message msg) {
		// On success the list is read again from DataManager's cache and filtered. On failure the
		// current list is shown again, which keeps older banners on screen or hides the
		// collections area when there are none.
		try {
			if (isAdded()) {
				boolean requestStatus = msg.getData().getBoolean("REQUEST_STATUS");
				if (requestStatus) {
					banners = filterWithImage(dataManager.getBanners());
					progressBar.setVisibility(View.GONE);
					showBanners(banners);
				}else {
					showBanners(banners);
				}

				pendingRequests--;
				if (pendingRequests == 0) {
					updateEmptyState();
				}
			}
		} catch (Exception e) {
			new ErrorReportTask(getActivity(), e,
					getResources().getString(R.string.app_id),
					getResources().getString(R.string.api_key),
					getClass().getSimpleName()).execute();
		}
	}

	// Sends the request to the host activity; requests 11 and 38 are not counted as pending
	public void sendRequest(int requestType, Bundle bundle) {
		// Without getActivity() the request is dropped and not counted, so pendingRequests stays balanced.
		if (getActivity() != null) {
			// getActivity() must be a HostActivity, or the cast throws ClassCastException.
			if (requestType != 11 && requestType != 38) {
				pendingRequests++;
			}
			((HostActivity) getActivity()).sendRequest(requestType, bundle, messenger);
		}
	}

	/**
	 * Rebuilds the collections column from scratch: existing children are removed, then one
	 * tagged, clickable view is added per banner with an image URL. Calling it twice replaces the
	 * views rather than adding to them.
	 */
	private void showBanners(ArrayList<Banner> banners) {
		
		int[] backgroundColor = {getResources().getColor(R.color.home_green_color),
				getResources().getColor(R.color.home_blue_color),
				getResources().getColor(R.color.home_red_color),
				getResources().getColor(R.color.home_yellow_color)};
		if (banners != null && banners.size() > 0) {
			
			collectionsLayout.setVisibility(View.VISIBLE);
			
			productRecycler.setVisibility(View.VISIBLE);
			popularProductsView.setVisibility(View.VISIBLE);
			collectionsLayout.removeAllViews();
			LayoutInflater theInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Images are decoded at screen width by the item height resource and center-cropped,
			// which keeps memory use bounded.
			int screenwidth = getResources().getDisplayMetrics().widthPixels;
			final Picasso picasso = Picasso.with(getContext());
			
			for (int i = 0; i < banners.size(); i++) {
				final ProductImage mImage = banners.get(i).getImage();
				if (mImage != null) {
					final String imageUrl = mImage.getUrl();				
					@SuppressWarnings("deprecation")
					int bgColor = i % backgroundColor.length;
					if (!TextUtils.isEmpty(imageUrl)) {
						View mainView = theInflater.inflate(R.layout.home_page_collection_image_layout,null);
						final ImageView theImage = (ImageView) mainView.findViewById(R.id.popular_offer_1);
						RelativeLayout mainLayout = (RelativeLayout)mainView.findViewById(R.id.home_page_collection_image_layout);
						mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(
										R.dimen.home_page_item_height)));
						// The tag is the index into the list passed in, which bannerClickListener
						// looks up in the banners field.
						mainView.setTag(i);
						
						picasso.load(imageUrl).resize(screenwidth,
								(int) getResources().getDimension(
										R.dimen.home_page_item_height)).centerCrop()
							.into(theImage, new com.squareup.picasso.Callback() {

							@Override
							public void onSuccess() {}

							// If the first load fails, the same URL is requested again through
							// ScaleTransformation, but only while isAdded() holds.
							@Override
							public void onError() {
								if (isAdded()) {
									picasso.load(imageUrl)
									.transform(new ru.truba.touchgallery.ScaleTransformation(activity,
											screenwidth,
											(int) getResources().getDimension(
													R.dimen.home_page_item_height)))
											.into(theImage, new com.squareup.picasso.Callback() {

										@Override
										public void onSuccess() {
										}

										@Override
										public void onError() {
										}

									});
								}
							}
						});
						
						mainView.setOnClickListener(bannerClickListener);
						collectionsLayout.addView(mainView);	
					}						
				}
			}
			// Called only when the list is non-empty, so this always hides the error view.
			updateEmptyState();		
		}else {
			
			collectionsLayout.setVisibility(View.GONE);	
		}		
	}

	/**
	 * Pager over sliderBanners, with one inflated image page per banner. It is created in
	 * onCreateView but attached only in showSlider.
	 */
	public class PopularPagerAdapter extends PagerAdapter {

		Context context;
		LayoutInflater inflater;
		private Picasso picasso;

		public PopularPagerAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.picasso = Picasso.with(context);
		}

		@Override
		public int getCount() {
			// Reads the field on each call, so the pager must be told of changes through
			// setAdapter or notifyDataSetChanged.
			return sliderBanners.size();
		}

		@Override
		public boolean isViewFromObject(View vg, Object obj) {
			// instantiateItem returns the page view itself, so identity is the match.
			return vg == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = inflater.inflate(
					R.layout.home_pager_item, container, false);

			final ImageView imageView = (ImageView) view
					.findViewById(R.id.pager_item_imageView);

			final ProgressBar imageProgress = (ProgressBar) view.findViewById(R.id.pager_item_progressBar);
			
			// The banner is taken before the isAdded() check, so the position must be valid for
			// the current sliderBanners.
			final Banner banner = sliderBanners.get(position);

			final ProductImage mImage = banner.getImage();
			// When the fragment is detached or the banner has no image, no load starts and the
			// page's progress bar stays visible.
			if (mImage!= null && isAdded()) {
				String mUrl = mImage.getUrl();
				
				if (!TextUtils.isEmpty(mUrl)) {
				
					final int screenwidth = getResources()
							.getDisplayMetrics().widthPixels;
					picasso.load(mUrl)
							.resize(screenwidth,
									(int) getResources().getDimension(
											R.dimen.home_page_item_height))
							.centerCrop().into(imageView, new com.squareup.picasso.Callback() {

								@Override
								public void onSuccess() {
									imageProgress.setVisibility(View.GONE);									
								}

								@Override
								public void onError() {
									// The retry runs only while isAdded() holds. If it fails too, the
									// placeholder image is shown.
									if (isAdded()) {
										picasso.load(mImage.getUrl())
										.transform(new ru.truba.touchgallery.ScaleTransformation(context,
												screenwidth,
												(int) getResources().getDimension(
														R.dimen.home_page_item_height)))
												.into(imageView, new com.squareup.picasso.Callback() {
		
											@Override
											public void onSuccess() {
												imageProgress.setVisibility(View.GONE);	
											}
		
											@Override
											public void onError() {
												imageProgress.setVisibility(View.GONE);
												imageView.setImageResource(R.drawable.icon_product_no_image);
												
											}
		
										});
									}
								}
							});	
				}else {
					imageView.setImageResource(R.drawable.icon_product_no_image);
				}
			}
			// The tag is the page position, which the click handler uses to index sliderBanners
			// again.
			imageView.setTag(position);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks mirror bannerClickListener, but send a different tracking label. For
					// example, id "12" and type "category" give "12_category_cId12" with value 1.
					int tag = Integer.parseInt(v.getTag().toString());
					if (tag != -1 && sliderBanners!= null) {
						Banner banner = sliderBanners.get(tag);
						String id = banner.getId();
						String type = banner.getType();
						if (banner.getType().equalsIgnoreCase(
								getString(R.string.category))) {
							try {
								appUtility.trackEvent(getString(R.string.category_home), getString(R.string.action_banner_click),
										id+"_"+type+"_cId"+id ,
										(long) 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Intent i = new Intent(v.getContext(),
									ProductActivity.class);
							i.putExtra("ID", banner.getId());
							i.putExtra(getString(R.string.title),
									banner.getTitle());
							i.putExtra(getString(R.string.categorymodel),
									banner.getCategory());
							startActivity(i);
						} else if (banner.getType().equalsIgnoreCase(
								getString(R.string.sub_categories))) {
							try {
								appUtility.trackEvent(getString(R.string.category_home), getString(R.string.action_banner_click),
										id+"_"+type+"_cId"+id ,
										(long) 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Intent i = new Intent(v.getContext(),
									ProductActivity.class);
							i.putExtra("ID", banner.getId());
							i.putExtra(getString(R.string.title),
									banner.getTitle());
							i.putExtra(getString(R.string.categorymodel),
									banner.getCategory());
							startActivity(i);
						}
						else if (banner.getType().equalsIgnoreCase(
								getString(R.string.product))) {
							String productId="";
							try {
								// The tracking label carries the product's own id, for example
								// "12_product_pId" followed by that id. A failure while building
								// it only skips tracking, and the launch below goes on.
								Product tempPro = appConfig.getProduct(banner);
								productId = tempPro.getId();
								appUtility.trackEvent(getString(R.string.category_home), getString(R.string.action_banner_click),
										id+"_"+type+"_pId"+productId ,
										(long) 1);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								Intent in =new Intent(activity, ProductDetailsActivity.class);
								in.putExtra("TAG", appConfig.getProduct(banner));
								in.putExtra("ID", 0);
								startActivity(in);
							} catch (Exception e) {
								new ErrorReportTask(activity, 
										e, 
										getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
							}
							
						}
				
						else if (banner.getType().equalsIgnoreCase(
								getString(R.string.webview))) {
							try {
								if (!TextUtils.isEmpty(banner.getUrl()) && !banner.getUrl().equalsIgnoreCase("null")) {
									String url = banner.getUrl(); 
									try {										
										// The webview label leaves out the id when the id is
										// empty, giving type_url instead of id_type_url.
										if (!TextUtils.isEmpty(id)) {
											appUtility.trackEvent(getString(R.string.category_home), getString(R.string.action_banner_click),
													id+"_"+type+"_"+url,
													(long) 1);	
										}else{
											appUtility.trackEvent(getString(R.string.category_home), getString(R.string.action_banner_click),
													type+"_"+url,
													(long) 1);	
										}									
									} catch (Exception e) {
										e.printStackTrace();
									}
									JSONObject featureDetails = new JSONObject();
									if (!TextUtils.isEmpty(banner.getTitle())) {
										featureDetails.put("feature_name", banner.getTitle());
									}
									else {
										featureDetails.put("feature_name", " ");
									}
									 
									featureDetails.put("container_id", "4");
									JSONObject tempApp = appConfig.getAppDetails();
									featureDetails.put("app_details", tempApp);						
									JSONObject element = new JSONObject();
									element.put("webview_url", banner.getUrl());					
									featureDetails.put("elements_json", element);
							
									Intent intent = new Intent(activity, MainActivityContainer.class);
									intent.putExtra("feature_details", featureDetails.toString());
									startActivity(intent);
								}								
							} catch (Exception e) {
								new ErrorReportTask(getActivity(), 
										e, 
										getResources().getString(R.string.app_id), 
										getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
							}
						}
					}else {
						Toast.makeText(getActivity(), getString(R.string.product_not_available), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			// The page view is added to the container and returned as the key object, which
			// destroyItem casts back to remove it.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

	}
	
	/**
	 * The error view shows only when the slider, products and banners are all empty. It then
	 * carries the check-internet text if offline and otherwise keeps its current text, and the
	 * full-screen spinner is hidden.
	 */
	private void updateEmptyState() {
		if ((sliderBanners != null && sliderBanners.size() > 0) || (products != null && products.size() > 0) || (banners != null && banners.size() > 0)) {
			errorView.setVisibility(View.GONE);		
			productRecycler.setVisibility(View.VISIBLE);
		}else {
			if (!connectionDetector.isConnected()) {
				errorDescription.setText(getResources().getString(R.string.check_internet));
			}
			errorView.setVisibility(View.VISIBLE);	
			progressBar.setVisibility(View.GONE);
		}
	}
	
	// For handling the RecyclerView item
	public class ProductGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		/**
		 * Grid adapter with one header row at position 0, one product row per product, and a
		 * footer row after them. View type 0 is the header, 1 a product and 2 the footer.
		 */
		private final Context context;
		private WishlistClickListener wishClickListener = null;
		private ShareClickListener shareClickListener =null;
		private final int headerType =1, productType =1;
		private final View headerView, footerView;
		/**
		 * Both like bitmaps are decoded once in the constructor and reused for every bound row.
		 */
		private Bitmap likeBitmap =null, likeHoverBitmap =null;
		private boolean compactLayout = true;
		private Picasso picasso;
		
		/**
		 * Throws IllegalArgumentException on a null header. The footer is not checked.
		 */
		public ProductGridAdapter(View headerView, View footerView,Context context, boolean useCompact) {
			this.context = context;
			this.wishClickListener = new WishlistClickListener();
			this.shareClickListener =new ShareClickListener();			
			if (headerView == null) {
				throw new IllegalArgumentException("header may not be null");
			}
            this.headerView = headerView;
            this.footerView = footerView;
            this.compactLayout = useCompact;
            this.picasso = Picasso
					.with(context);
            this.likeBitmap = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.like_icon);
			this.likeHoverBitmap = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.like_icon_hover);
		}
		
		public boolean isHeader(int position) {
	           return position == 0;
        }
		
		public boolean isFooter(int position) {
            // With 4 products the footer is at 4 + 1 = 5; with an empty or null list it is at 1,
            // right after the header.
            return (products != null && products.size() > 0)? position == products.size() + 1:position == 1;
        }
		
		@Override
		public int getItemViewType(int position) {
			// 0: header, 2: footer, 1: product
			return isHeader(position)? 0: isFooter(position)? 2: 1;
		}
		
		
		public class HeaderViewHolder extends RecyclerView.ViewHolder{
			public HeaderViewHolder(View itemView) {
				super(itemView);				
			}

		}
		
		public class FooterViewHolder extends RecyclerView.ViewHolder{
			public FooterViewHolder(View itemView) {
				super(itemView);				
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			
			// The header and footer holders wrap the single views passed in, so each is expected
			// to appear only once in the list.
			RecyclerView.ViewHolder vh = null;
			switch (viewType) {
			case 0:
				vh = new HeaderViewHolder(headerView);
				break;
			case 1:			
				// Inflated with no parent, so the item's own layout params at its root are not
				// applied by the inflater.
				View productView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item, null);
				ProductViewHolder holder =new ProductViewHolder(productView);
				vh = holder;
				break;
            case 2:
                vh = new FooterViewHolder(footerView);  
            	break;
			}
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {		
			// Header and footer rows fall to default and bind nothing, since their views are fixed
			// and kept up to date by the fragment.
			switch (holder.getItemViewType()) {
			case 1:				
				final int pos = position - 1; // -1 to adjust for the header row
				final ProductViewHolder h =(ProductViewHolder)holder;
				final Product product = products.get(pos);
				if (product.isOutOfStock()) {
					h.outOfStockLayout.setVisibility(View.VISIBLE);
				}else {
					h.outOfStockLayout.setVisibility(View.INVISIBLE);
				}
				if (!TextUtils.isEmpty(product.getTitle())) {
					h.titleText.setText(Html.fromHtml(product.getTitle()));
				}else{
					h.titleText.setText("");
				}				
				h.wishIcon.bringToFront();
				ArrayList<ProductImage> images = product.getImages();
				// The placeholder is set before each load, so a recycled holder does not show the
				// previous product's image while the new one loads.
				h.productImage.setImageResource(R.drawable.icon_product_no_image);
				if (images != null && images.size() > 0) {

					final ProductImage image = images.get(0);
					final int imageSize = (int) HomeFragment.this.getResources()
							.getDimension(
									R.dimen.home_page_item_height);
					// The first image is loaded at a square of the item height. On failure it is
					// retried once with only ScaleTransformation, and if that fails too the
					// placeholder stays and the spinner is hidden.
					picasso.load(image.getUrl())
							.resize(imageSize, imageSize)
							.transform(new ru.truba.touchgallery.ScaleTransformation(context, 
									imageSize, imageSize)).centerCrop()
							.into(h.productImage,
									new com.squareup.picasso.Callback() {
										@Override
										public void onSuccess() {
											h.imageProgress.setVisibility(View.GONE);
										}

										@Override
										public void onError() {
											if (isAdded()) {
												picasso.load(image.getUrl())
												.transform(new ru.truba.touchgallery.ScaleTransformation(context,
														imageSize,
														imageSize))
														.into(h.productImage,
																new com.squareup.picasso.Callback() {
																	@Override
																	public void onSuccess() {
																		h.imageProgress.setVisibility(View.GONE);
																	}
						
																	@Override
																	public void onError() {
																		h.imageProgress
																				.setVisibility(View.GONE);
																		h.productImage
																				.setImageResource(R.drawable.icon_product_no_image);
																	}
						
																});
											}
										}
									});
				}
				// getWishlistIndex returns -1 when the product is not in the wishlist, which picks
				// the plain icon; any other index picks the hover icon.
				final boolean isActive = dataManager.getWishlistIndex(product) != -1;
				Bitmap bmp  = !isActive ? likeBitmap : likeHoverBitmap;
				h.wishIcon.setImageBitmap(bmp);
				// Both icons carry the list index, not the adapter position, so their listeners
				// can index products directly.
				h.wishIcon.setTag(pos);
				h.wishIcon.setOnClickListener(wishClickListener);
				h.shareIcon.setTag(pos);
				h.shareIcon.setOnClickListener(shareClickListener);
				h.mrpText.setPaintFlags(h.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				try {
					if (product.getVariants() != null && product.getVariants().size() > 0) {
						Variant variant = product.getVariants().get(0);
						
						// MRP shows struck through only when above 0. For example, mrp 500 and
						// price 400 with discount 20 show both prices and "20% off".
						float mrp = variant.getMrp();
						float price = variant.getPrice();
						if (mrp > 0) {
							h.mrpText.setVisibility(View.VISIBLE);
							h.mrpText.setText(appConfig.formatPrice(String.valueOf(mrp)));
						}else {
							h.mrpText.setVisibility(View.GONE);
						}
						h.discountedPriceText.setText(appConfig.formatPrice(String.valueOf(price)));
						float discount = variant.getDiscountPercent();
						if (discount > 0) {
							// "#.##" keeps up to two decimals and drops trailing zeros: 12.5 gives
							// "12.5% off" and 10.0 gives "10% off".
							DecimalFormat discountFormat = new DecimalFormat("#.##");
							String discountStr = discountFormat.format(discount);
							h.discountText.setVisibility(View.VISIBLE);
							h.discountText.setText(String.format("%s%% off", discountStr));
						}else {
							// With no discount the MRP is hidden even when it is set, and the
							// discount text turns INVISIBLE so it still takes up its space.
							h.mrpText.setVisibility(View.GONE);
							h.discountText.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception e) {
					new ErrorReportTask(activity,
							e,
							getResources().getString(R.string.app_id),
							getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
				}
				
				h.itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent in =new Intent(context, ProductDetailsActivity.class);
						in.putExtra("TAG", product);
						in.putExtra("ID", 0);
						// The details screen scales up from the tapped cell's own bounds.
						Bundle compat = ActivityOptions.makeScaleUpAnimation(v,
								0, 0,
								v.getWidth(), v.getHeight()).toBundle();							
						context.startActivity(in, compat);
					}
				});
				
				h.position = pos;
				h.itemView.setTag(h);
				break;				
			default:
				break;
			}
		}

		@Override
		public int getItemCount() {			
			// Header plus footer always make two rows; for example, 4 products give 6 items and an
			// empty list gives 2.
			return (products != null && products.size() > 0) ? products.size() + (1 + 1): 2;
		}
		
		

		public class ProductViewHolder extends RecyclerView.ViewHolder{
			
			TextView titleText;
			ImageView productImage, wishIcon, shareIcon;
			LinearLayout outOfStockLayout;
			ProgressBar imageProgress;
			TextView discountedPriceText, discountText, mrpText;			
			int position;
			View itemView;
			public ProductViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				// compactLayout picks between two sets of view ids in product_grid_item. The
				// non-compact set also hides the add-to-cart button and takes the wish icon from
				// the remove-product image.
				if (compactLayout) {
					imageProgress = (ProgressBar)itemView.findViewById(R.id.product_grid_item_image_progressBar);
					titleText = (TextView)itemView.findViewById(R.id.txt_product_title);
					productImage = (ImageView)itemView.findViewById(R.id.imageview_product);
					wishIcon = (ImageView)itemView.findViewById(R.id.imageview_wish_icon);
					outOfStockLayout = (LinearLayout)itemView.findViewById(R.id.linear_layout_out_of_stock);
					shareIcon =(ImageView)itemView.findViewById(R.id.imageview_share_icon);
					discountedPriceText = (TextView)itemView.findViewById(R.id.txt_price_discounted);
					mrpText = (TextView)itemView.findViewById(R.id.txt_price_mrp);
					discountText = (TextView)itemView.findViewById(R.id.txt_discount_percent);
				}else {
					imageProgress =(ProgressBar)itemView.findViewById(R.id.product_grid_item_image_progressBar);
					productImage = (ImageView)itemView.findViewById(R.id.imgView_product_image);
					titleText = (TextView)itemView.findViewById(R.id.txtView_product_name);
					outOfStockLayout = (LinearLayout)itemView.findViewById(R.id.linear_layout_out_of_stock);
					discountedPriceText =(TextView)itemView.findViewById(R.id.txt_price_discounted);
					mrpText =(TextView)itemView.findViewById(R.id.txt_price_mrp);
					discountText =(TextView)itemView.findViewById(R.id.txt_discount_percent);
					wishIcon = (ImageView)itemView.findViewById(R.id.imgView_remove_product);
					Button cartButton = (Button)itemView.findViewById(R.id.btn_add_to_cart);
					cartButton.setVisibility(View.GONE);
				}				
			}
		}
		
		class WishlistClickListener implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				
				// Saves the tapped index for onWishListResponse. The toast wording follows whether
				// the product is in the wishlist now, while the request always carries the add
				// string as its TAG.
				selectedIndex = (Integer)v.getTag();
				final Product product = products.get(selectedIndex);				
				if (dataManager.getWishlistIndex(product) != -1) {
					showMessage(getResources().getString(R.string.remove_from_wishlist));
				}else {
					showMessage(getResources().getString(R.string.adding_to_wishlist));
				}
				Bundle wish = new Bundle();
				wish.putString("TAG", getString(R.string.add));
				wish.putSerializable(getString(R.string.wish_list), product);				
				// Request 10 is counted in pendingRequests, and onWishListResponse lowers it
				// again.
				sendRequest(10,wish);
			}
		}
		
		// Shares the product from the product grid item
    	private class ShareClickListener implements View.OnClickListener{
    		@Override
    		public void onClick(View v) {
    			// Builds a plain-text share that names the app and product. It ends with a deep
    			// link built from the host, the product sub-URL and the product id when deep links
    			// are on, and with the product's URL otherwise.
    			try {
    				int pos = (Integer)v.getTag();
    				Product product =products.get(pos);
    				Spanned prodName =null;
    				// An empty title becomes a single space, so the text still reads "...will like
    				// the  ." instead of failing.
    				if (!TextUtils.isEmpty( product.getTitle())) {
    					prodName = Html.fromHtml(product.getTitle());
    				}else {
    					prodName = Html.fromHtml(" ");
    				}
    				String shareText ="";
    				if (AppConfig.instance != null && AppConfig.instance.isDeepLinkEnabled()) {
    					shareText ="Check out what I have found on the "
    							+ getString(R.string.app_name)
    							+ ". \nI think you will like the "
    							+ prodName + ".\n\n"
    							+ getString(R.string.deep_link_host)
    							+getString(R.string.deep_link_product_suburl)
    							+ product.getId();
    				}else {
    					shareText =
    							"Check out what I have found on the "
    							+ getString(R.string.app_name)
    							+ ". \nI think you will like the "
    							+ prodName + ".\n\n"
    							+ product.getProductUrl();
					}
    				Intent shareIntent = new Intent(Intent.ACTION_SEND);
    				shareIntent.setType("text/plain");
    				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    				startActivity(Intent
    						.createChooser(
    								shareIntent,
    								"Sharing "
    										+ prodName
    										+ " via " + getString(R.string.app_name)));
    				// The share is tracked under the product category with the product id as the
    				// label. A failure anywhere above goes to the error report instead.
    				appUtility.trackEvent(getResources().getString(
    						R.string.category_product),
    						getResources().getString(
    								R.string.action_product_shared),
    						product.getId(),
    						(long) 1);
    			} catch (Exception e) {
    				new ErrorReportTask(activity, 
    						e, 
    						getResources().getString(R.string.app_id), 
    						getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
    			}
    		}
    	}
    }

}
