/*
 * Shows one product's details screen and drives its cart, wishlist, share and enquiry actions.
 * Work starts in onServiceConnected, which reads the Product and a variant index from the
 * launching Intent and sends requests through sendMessageToService. Replies come back on
 * ActivityMessageHandler; onConfigReceived and a successful onProductLoaded each run
 * applyProductData and then bindAllViews, so the whole screen is rebound once per reply. The
 * chosen value for each option is held in selectedOptions, and findVariantIndex turns it into
 * selectedVariantId. Most binding methods re-resolve selectedVariant from that id through
 * VariantRepository rather than trusting the cached object. A second row of actions at the bottom
 * is shown only while the inline action row is below it on screen.
 */
package com.normevo.store787.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.normevo.store787.R;
import com.normevo.store787.providers.AppDetailsProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.customView.PlobalScrollView;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.ProductOption;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.AppUtility;
import plobalapps.android.baselib.utils.CartDatabase;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.utils.VariantRepository;

public class ProductDetailsActivity extends HostActivity implements
		PlobalScrollView.ScrollViewListener {
	/**
	 * Set true by applyProductData; buildOptionViews skips findVariantIndex on the first build
	 * after it, so the variant picked from the intent or the loaded product survives, and then
	 * clears it.
	 */
	private boolean firstLoad;
	/**
	 * Display options for the Universal Image Loader, built once in onCreate; the pager below
	 * loads its images with Picasso.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;
	private Context appContext = null;
	/**
	 * Text color for the option cell whose value equals the current selection for that option.
	 */
	private int selectedOptionTextColor;
	/**
	 * The product's options in position order; index i here lines up with selectedOptions[i] and
	 * with option i of every variant.
	 */
	private ArrayList<ProductOption> optionList;
	/**
	 * One chosen value per option, with "" meaning not chosen; applyProductData sizes it to
	 * optionList and a cell click clears its own position and every later one.
	 */
	private String[] selectedOptions;
	private AppDetailsProvider appDetailsProvider;

	private ViewPager imagePager;
	private PageIndicator pageIndicator;
	ImageView optionImage = null;
	int placeholderIndex = 0;
	private LinearLayout optionsLayout;
	private LinearLayout indicatorLayout;
	private TextView sizeChartView;
	private View sizeChartLine;
	private LinearLayout wishlistShareLayout;
	private LinearLayout bottomBar;

	/**
	 * Starts as the intent's "ID" extra; findVariantIndex sets it to an index into
	 * product.getVariants(), or -1, and it is copied into each CartItem.
	 */
	int selectedVariantIndex = 0;
	/**
	 * The key that VariantRepository.getVariant resolves against the product; "" means no variant
	 * is chosen.
	 */
	private String selectedVariantId = "";

	private TextView shippingChargesView;
	private RelativeLayout shippingLayout;
	private TextView discountedPriceView;
	private TextView mrpView;
	private TextView discountPercentView;

	private Product product = null;
	/**
	 * Cached result of resolving selectedVariantId; bindPrices, refreshCartButtons and
	 * showVariantImage each reassign it before use.
	 */
	private Variant selectedVariant = null;

	private ImageView wishlistImage;
	private ImageView bottomWishlistImage;
	private CartDatabase cartManager;
	/**
	 * Decoded once here so that updateWishIcon can swap bitmaps without decoding again.
	 */
	private Bitmap wishlistIconOff = null;
	private Bitmap wishlistIconOn = null;
	private WishlistClickListener wishlistClickListener = null;
	private AddToCartClickListener addToCartListener = null;
	private ShareClickListener shareListener = null;
	/**
	 * Shows the "on" bitmap only while the product is in the wishlist, and is cleared to no image
	 * otherwise.
	 */
	private ImageView wishIcon = null;
	private ImageView spareImageView = null;
	private int spareCounter = 0;
	private TextView cartCountView;
	private ProgressDialog progressDialog = null;

	private TextView addToCartButton;
	private TextView bottomAddToCartButton;
	/**
	 * One flip animator shared by the inline and bottom add buttons; animateAddButton retargets it
	 * each time.
	 */
	private AnimatorSet addToCartAnimator;
	private VariantRepository variantRepository;
	/**
	 * Kept by updateWishIcon and read by WishlistClickListener to choose which toast to show.
	 */
	private boolean inWishlist = false;
	private PlobalScrollView scrollView;
	/**
	 * Both flags stay false until onConfigReceived parses the config reply, so any earlier
	 * bindPrices call hides the shipping and more sections.
	 */
	private boolean shippingChargeEnabled = false;
	private boolean moreSectionEnabled = false;
	/**
	 * Becomes true after the first product reply, even a failed one; until then onScrollChanged
	 * leaves the bottom bar alone.
	 */
	private boolean dataLoaded = false;

	/**
	 * Reply target passed with every request; it wraps ActivityMessageHandler, which onCreate
	 * creates on the main thread, so replies run where views may be touched.
	 */
	private Messenger messenger;
	/**
	 * Covers the screen while an add-to-cart or product reload is in flight.
	 */
	private RelativeLayout progressOverlay;
	/**
	 * Created anew by each showEnquiryDialog call; onEnquirySent dismisses it only when the
	 * enquiry succeeds.
	 */
	private Dialog enquiryDialog;
	private ProgressDialog enquiryProgressDialog;

	/**
	 * Replaced on every bindAllViews, because the adapter reads the product's image list once, in
	 * its constructor.
	 */
	private ProductImagePagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_product_details);
		appContext = getApplicationContext();
		cartManager = CartDatabase.getInstance(appContext);
		// Built once and reused for every enquiry; a touch outside cannot dismiss it, so it stays
		// up until onEnquirySent closes it.
		enquiryProgressDialog = new ProgressDialog(this);
		enquiryProgressDialog
				.setTitle(getString(R.string.sending_enquiry_request));
		enquiryProgressDialog.setMessage(getString(R.string.please_wait));
		enquiryProgressDialog.setCanceledOnTouchOutside(false);
		// The Handler picks up the looper of the thread running onCreate, which makes replies
		// arrive on the UI thread.
		messenger = new Messenger(new ActivityMessageHandler());
		variantRepository = VariantRepository.getInstance(this);
		progressOverlay = (RelativeLayout) findViewById(R.id.product_details_transparent_view);
		// An empty click listener makes the overlay consume taps, so the views under it cannot be
		// used while a request is pending.
		progressOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Do nothing
			}
		});

		scrollView = (PlobalScrollView) findViewById(R.id.scrollview_product_details);
		scrollView.setScrollViewListener(this);

		wishlistShareLayout = (LinearLayout) findViewById(R.id.layout_wishlist_share_addtocart);
		// Any layout change moves the inline action row on screen, so the bottom bar's visibility
		// is checked again.
		wishlistShareLayout
				.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						updateBottomBarVisibility();
					}
				});
		bottomBar = (LinearLayout) findViewById(R.id.layout_wishlist_bottom_share_addtocart);
		selectedOptionTextColor = this.getResources().getColor(
				R.color.title_background_color);
		appUtility = AppUtility.getInstance(this);
		imagePager = (ViewPager) findViewById(R.id.viewpager_product_images);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.viewpager_product_indicator);
		indicatorLayout = (LinearLayout) findViewById(R.id.linearlayout_indicator);
		optionsLayout = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);
		sizeChartView = (TextView) findViewById(R.id.product_details_size_char_tv);
		sizeChartView.setOnClickListener(sizeChartClickListener);
		sizeChartLine = findViewById(R.id.line_size_chart);
		shippingChargesView = (TextView) findViewById(R.id.shipping_charges_product_details_value_textview);
		shippingLayout = (RelativeLayout) findViewById(R.id.shipping_charges_product_details_relative_layout);
		discountedPriceView = (TextView) findViewById(R.id.txt_price_discounted);
		mrpView = (TextView) findViewById(R.id.txt_price_mrp);
		discountPercentView = (TextView) findViewById(R.id.txt_discount_percent);
		((CirclePageIndicator) pageIndicator).setSnap(true);
		((CirclePageIndicator) pageIndicator).setFillColor(appUtility.getThemeColor());
		((CirclePageIndicator) pageIndicator).setRadius(getResources()
				.getDimension(R.dimen.top_margin_4));
		// Adds strike-through to whatever flags the view already has, so the MRP always shows
		// crossed out.
		mrpView.setPaintFlags(mrpView.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);
		appDetailsProvider = AppDetailsProvider.getInstance(this);

		optionImage = (ImageView) findViewById(R.id.img_option_for);
		optionImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeliveryDialog();
			}
		});

		this.imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		wishlistIconOff = BitmapFactory.decodeResource(
				appContext.getResources(), R.drawable.like_icon);
		wishlistIconOn = BitmapFactory.decodeResource(appContext.getResources(),
				R.drawable.like_icon_hover);
		wishlistClickListener = new WishlistClickListener();
		wishIcon = (ImageView) findViewById(R.id.imageview_wish_icon);

		// The cast holds only while the flip resource's root element is a set.
		addToCartAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this,
				R.animator.flip);
		addToCartListener = new AddToCartClickListener();
		shareListener = new ShareClickListener();
		// Checks again after 100 ms, which gives the two rows time to be placed before their
		// screen positions are compared.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateBottomBarVisibility();
			}
		}, 100);
	}

	@Override
	public void onScrollChanged(int scrollX, int scrollY, int oldx, int oldy) {
		if (dataLoaded) {
			updateBottomBarVisibility();
		}
	}

	/**
	 * Compares the screen Y of the inline row with that of the bottom bar. If the inline row is at
	 * or above the bar, the bar is hidden; if it is lower on screen, the bar is shown. For
	 * example, with the bar at y=1700, an inline row at 2100 shows the bar, and once the user
	 * scrolls the row up to 900 the bar is hidden again.
	 */
	private void updateBottomBarVisibility() {
		try {
			int[] firstPosition = new int[2];
			int[] secondPostion = new int[2];
			wishlistShareLayout.getLocationOnScreen(firstPosition);
			bottomBar.getLocationOnScreen(secondPostion);

			if (firstPosition[1] <= secondPostion[1]) {
				bottomBar.setVisibility(View.GONE);
			} else {
				bottomBar.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding here refreshes the button labels and the wishlist icon from the current cart
		// and wishlist data when the screen comes back into view; it is skipped until a product
		// exists.
		if (product != null) {
			bindButtonsAndWishlist();
		}
		appUtility.trackScreen(getString(R.string.pdp_screen));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null && menu.findItem(R.id.action_product_grid_list_view) != null
				&& menu.findItem(R.id.action_cart) != null) {
			MenuItem gridItem = menu.findItem(R.id.action_product_grid_list_view);
			gridItem.setVisible(false);
			MenuItem cartItem = menu.findItem(R.id.action_cart);
			cartItem.setVisible(true);
			View view = cartItem.getActionView();
			cartCountView = (TextView) view
					.findViewById(R.id.cart_custom_menu_textView);
			updateCartBadge();
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("feature_name", getString(R.string.title_shopping_cart));
						jsonObj.put("container_id", "2");
						Intent intent = new Intent(getApplicationContext(),
								MainActivityContainer.class);
						intent.putExtra("feature_details",
								jsonObj.toString());
						startActivity(intent);
						overridePendingTransition(R.anim.shopify_right_in,
								R.anim.shopify_left_out);
					} catch (Exception e) {
						ErrorReportTask exceptionReporter = new ErrorReportTask(ProductDetailsActivity.this,
								e,
								ProductDetailsActivity.this.getResources().getString(R.string.app_id),
								ProductDetailsActivity.this.getResources().getString(R.string.api_key),
								ProductDetailsActivity.this.getClass().getSimpleName());
						exceptionReporter.execute();
					}
				}
			});
		}
		return true;
	}

	private void updateCartBadge() {
		ArrayList<CartItem> items = cartManager.getCartItems();
		// The badge is only written when the cart holds at least one item; with an empty cart the
		// view keeps whatever text it had.
		if (cartCountView != null && items != null && items.size() > 0) {
			cartCountView.setText(String.valueOf(items.size()));
		}
	}

	@Override
	protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		try {
			Bundle extras = new Bundle();
			Intent intent = getIntent();
			if (intent != null) {
				product = (Product) intent
						.getSerializableExtra("TAG");
				// Both fields read the same "ID" extra with default -1. The id first becomes its
				// decimal text, for example "3", and is replaced just below by a real variant id
				// when the index is in range.
				selectedVariantIndex = getIntent().getIntExtra("ID", -1);
				selectedVariantId = "" + getIntent().getIntExtra("ID", -1);
				// The extra is the variant's index: a loaded product opens on that variant's id.
				if (product.getVariants() != null && selectedVariantIndex >= 0
						&& selectedVariantIndex < product.getVariants().size()) {
					selectedVariantId = product.getVariants().get(selectedVariantIndex).getId();
				}

				// For a partial product, a request with code 6 asks for the full one; the handler
				// routes the reply to onProductLoaded.
				if (!product.isFullyLoaded()) {
					Bundle requestExtras = new Bundle();
					requestExtras.putSerializable(
							getString(R.string.list),
							product);
					sendMessageToService(6,
							requestExtras);
				}
			}

			// The config request is always sent, with the config key string as its own value; the
			// reply goes to onConfigReceived. When both requests are sent, each reply rebinds the
			// whole screen.
			extras.putSerializable(getString(R.string.config), getString(R.string.config));
			sendMessageToService(32, extras);

		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
	}

	/**
	 * Resets the selection state from product. It renders the title as HTML and sizes
	 * selectedOptions to the option count, filled with "". Then it resolves selectedVariant from
	 * selectedVariantId and copies that variant's values into selectedOptions. When the product
	 * has no options, selectedOptions keeps its previous array.
	 */
	private void applyProductData() {
		if (!TextUtils.isEmpty(product.getTitle())) {
			this.setTitle(Html.fromHtml(product.getTitle()));
		} else {
			this.setTitle("");
		}
		optionList = product.getOptions();
		if (optionList != null) {
			selectedOptions = new String[optionList.size()];
			Arrays.fill(selectedOptions, "");
		}
		firstLoad = true;

		if (product.getVariants() != null
				&& product.getVariants().size() > 0) {
			selectedVariant = variantRepository
					.getVariant(product, selectedVariantId);
			fillSelectedOptions();
		}
	}

	/**
	 * The order matters. The image adapter must exist before buildOptionViews calls
	 * showVariantImage, which moves the pager, and the buttons must be bound before option clicks
	 * call refreshCartButtons. Along the way buildOptionViews also binds prices and product info.
	 */
	private void bindAllViews() {
		setupImagePager();
		updateSizeChartVisibility();
		bindTitle();
		bindButtonsAndWishlist();
		buildOptionViews();
		setupEmptyHook();
		initDeliveryViews();
		requestDescriptionLoad();
		bindProductInfo();
	}

	private void updateSizeChartVisibility() {
		try {
			// The size-chart link and its divider are shown only when the product has a size-chart
			// string.
			if (TextUtils.isEmpty(product.getSizeChart())) {
				sizeChartView.setVisibility(View.GONE);
				sizeChartLine.setVisibility(View.GONE);
			} else {
				sizeChartView.setVisibility(View.VISIBLE);
				sizeChartLine.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
	}

	/**
	 * The product code line shows the variant's SKU, or the product id when there is no variant or
	 * its SKU is empty. The vendor line is hidden when the vendor is empty, and the supplier and
	 * tax lines are always hidden.
	 */
	private void bindProductInfo() {
		TextView productCodeView = (TextView) findViewById(R.id.txt_product_code);
		TextView productSoldByView = (TextView) findViewById(R.id.txt_product_sold_by);
		TextView supplierView = (TextView) findViewById(R.id.txt_supplied_by);
		TextView taxView = (TextView) findViewById(R.id.txt_tax);
		TextView phoneNumberView = (TextView) findViewById(R.id.txt_phone_number);
		if (selectedVariant != null && !TextUtils.isEmpty(selectedVariant.getSku())) {
			productCodeView.setText(String.format("%s %s",
					this.getString(R.string.product_code),
					selectedVariant.getSku()));
		} else {
			productCodeView.setText(String.format("%s %s",
					this.getString(R.string.product_code), product.getId()));
		}

		if (!TextUtils.isEmpty(product.getVendor())) {
			productSoldByView.setText(String.format("%s %s",
					this.getString(R.string.product_sold_by),
					product.getVendor()));
		} else {
			productSoldByView.setVisibility(View.GONE);
		}

		supplierView.setVisibility(View.GONE);
		taxView.setVisibility(View.GONE);
	}

	/**
	 * The product is sent with code 42; the reply is handled by onDescriptionMessage.
	 */
	private void requestDescriptionLoad() {
		Bundle extras = new Bundle();
		extras.putSerializable("product", product);
		sendMessageToService(42, extras);
	}

	/**
	 * Hides the description block on a failed reply, on any exception, or when the value is empty
	 * or the literal text "null". The bundle's description value falls back to
	 * product.getDescription() when the key is absent.
	 */
	private void onDescriptionMessage(Message msg) {
		RelativeLayout descLayout = (RelativeLayout) findViewById(R.id.layout_description);
		WebView webView = (WebView) findViewById(R.id.txt_description_value);
		try {
			Bundle extras = msg.getData();
			boolean success = extras.getBoolean("REQUEST_STATUS");
			boolean urlLoaded = extras.getBoolean(getString(R.string.is_desc_url), false);
			if (success) {
				String descValue = extras.getString(getString(R.string.bundle_pdp_desc), product.getDescription());
				// JavaScript and DOM storage are turned on for both the URL and the inline HTML
				// paths.
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setDomStorageEnabled(true);
				// The is_desc_url flag chooses between two paths. In the first, the value is a URL
				// and is loaded with a client pinned to that URL's host. In the second, it is
				// inline HTML.
				if (urlLoaded) {
					if (!TextUtils.isEmpty(descValue)
							&& !descValue.equalsIgnoreCase("null")) {
						descLayout.setVisibility(View.VISIBLE);
						webView.setWebViewClient(new DescriptionWebViewClient(descValue));
						webView.loadUrl(descValue);
					} else {
						descLayout.setVisibility(View.GONE);
					}
				} else {
					if (!TextUtils.isEmpty(descValue)
							&& !descValue.equalsIgnoreCase("null")) {
						// Escaped quotes are unescaped and the two-character sequence backslash-n
						// is removed; for example, <p class=\"a\">x\ny</p> becomes <p
						// class="a">xy</p>. A style that forces tables to full width is appended
						// afterwards.
						webView.loadDataWithBaseURL(null, descValue.replace("\\\"", "\"")
										.replace("\\n", "")
										+ "<style>table{width:100%!important;}</style>",
								"text/html", "UTF-8", null);
						descLayout.setVisibility(View.VISIBLE);
					} else {
						descLayout.setVisibility(View.GONE);
					}
				}
			} else {
				descLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			descLayout.setVisibility(View.GONE);
		}
	}

	private void initDeliveryViews() {
		TextView otpView = (TextView) findViewById(R.id.txt_option_for_pin);
		TextView dtView = (TextView) findViewById(R.id.txt_deilivery_time);
	}

	/**
	 * Renders the title as HTML, or clears the view when the title is empty.
	 */
	private void bindTitle() {
		TextView titleView = (TextView) findViewById(R.id.txt_product_title);
		if (!TextUtils.isEmpty(product.getTitle())) {
			titleView.setText(Html.fromHtml(product.getTitle()));
		} else {
			titleView.setText("");
		}
	}

	/**
	 * Re-resolves the variant first, so the prices always match selectedVariantId and not a stale
	 * selectedVariant.
	 */
	private void bindPrices() {
		if (product.getVariants() != null
				&& product.getVariants().size() > 0) {
			selectedVariant = variantRepository
					.getVariant(product, selectedVariantId);
		}
		else {
			selectedVariant = null;
		}
		if (selectedVariant != null) {
			float mrp = selectedVariant.getMrp();
			float discountedPrice = selectedVariant.getPrice();
			String priceValue = appDetailsProvider.formatPrice(String.valueOf(discountedPrice));
			discountedPriceView.setText(priceValue);
			discountedPriceView.setVisibility(View.VISIBLE);

			float discountPercent = selectedVariant.getDiscountPercent();
			// The MRP shows only when both MRP and discount are above zero, because the discount
			// else-branch hides it again. For example, MRP 500, price 400 and discount 20 give a
			// struck-through 500 and "20% off"; with discount 0 only the price is shown.
			if (mrp > 0) {
				String mrpValue = appDetailsProvider.formatPrice(String.valueOf(mrp));
				mrpView.setText(mrpValue);
				mrpView.setVisibility(View.VISIBLE);
			} else {
				mrpView.setVisibility(View.GONE);
			}
			if (discountPercent > 0) {// Discount is valid
				// The "#.##" pattern keeps up to two decimals and drops trailing zeros, so 12.5
				// shows as "12.5%" and 33.333 as "33.33%".
				String discountPercentFormatted =
						new DecimalFormat("#.##")
								.format(discountPercent);
				discountPercentView.setVisibility(View.VISIBLE);
				discountPercentView.setText(
						String.format("%s%% off", discountPercentFormatted));
			} else {
				mrpView.setVisibility(View.GONE);
				discountPercentView.setVisibility(View.GONE);
			}
			// The shipping row needs the variant to require shipping and the config flag to be
			// true, since the later check hides it again when the flag is false. A charge above
			// zero is shown as a price, and otherwise the "shipping applicable" text is shown.
			if (selectedVariant.isShippingRequired()) {
				shippingLayout.setVisibility(View.VISIBLE);

				if (selectedVariant.getShippingCharge() > 0) {
					String shippingValue = appDetailsProvider.formatPrice(
							String.valueOf(selectedVariant.getShippingCharge()));
					shippingChargesView.setText(shippingValue);
				} else {
					shippingChargesView.setText(getResources().getString(R.string.shipping_applicable));
				}
			} else {
				shippingLayout.setVisibility(View.GONE);
			}
			// When the config turns the more section off, the more-info block and both divider
			// lines above it are hidden.
			if (!moreSectionEnabled) {
				View descLine = findViewById(R.id.line_description);
				View moreDescLine = findViewById(R.id.line_more_description);
				descLine.setVisibility(View.GONE);
				moreDescLine.setVisibility(View.GONE);
				RelativeLayout moreLayout = (RelativeLayout) findViewById(R.id.layout_more_info);
				moreLayout.setVisibility(View.GONE);
			}
			if (!shippingChargeEnabled) {
				shippingLayout.setVisibility(View.GONE);
			}
		} else {
			shippingLayout.setVisibility(View.GONE);
			discountedPriceView.setVisibility(View.GONE);
			mrpView.setVisibility(View.GONE);
			discountPercentView.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the resolved variant's option values into selectedOptions by position and ignores
	 * positions beyond the array's length. Exceptions, such as a null selectedOptions, are
	 * reported and not thrown.
	 */
	private void fillSelectedOptions() {
		try {
			if (selectedVariant != null) {
				ArrayList<ProductOption> variantOptions = selectedVariant.getOptions();
				for (int i = 0; i < variantOptions.size(); i++) {
					String value = variantOptions.get(i).getName();
					if (selectedOptions.length > i) {
						selectedOptions[i] = value;
					}
				}
			}
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
	}

	/**
	 * Looks up and rebinds both action rows each time it is called, from bindAllViews and from
	 * onResume. The cart labels are refreshed without the flip animation.
	 */
	private void bindButtonsAndWishlist() {
		try {
			wishlistImage = (ImageView) findViewById(R.id.img_wishlist);
			wishlistImage.setOnClickListener(wishlistClickListener);
			bottomWishlistImage = (ImageView) findViewById(R.id.img_bottom_wishlist);
			bottomWishlistImage.setOnClickListener(wishlistClickListener);

			addToCartButton = (TextView) findViewById(R.id.btn_add_to_cart);
			addToCartButton.setTag(getString(R.string.addToCart));
			addToCartButton.setOnClickListener(addToCartListener);
			bottomAddToCartButton = (TextView) findViewById(R.id.btn_bottom_add_to_cart);
			bottomAddToCartButton.setOnClickListener(addToCartListener);
			refreshCartButtons(false);

			((ImageView) findViewById(R.id.img_share)).setOnClickListener(shareListener);
			((ImageView) findViewById(R.id.img_bottom_share)).setOnClickListener(shareListener);

			updateWishIcon();
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
	}

	/**
	 * Picks the stock state of the selected variant. A tracked variant with quantity above zero is
	 * enabled and labeled from its in-cart flag. A tracked variant with zero or less is out of
	 * stock, except on one configured platform name where a quantity of -1 stays enabled. An
	 * untracked variant is enabled. With no variants at all, the buttons are left as they are.
	 */
	private void refreshCartButtons(boolean animate) {
		if (product.getVariants() != null
				&& product.getVariants().size() > 0) {
			selectedVariant = variantRepository
					.getVariant(product, selectedVariantId);
			if (selectedVariant != null && selectedVariant.isInventoryTracked()) {
				if (selectedVariant.getInventoryQuantity() > 0) {
					setActionButtons(false);
					if (animate) {
						// The flip must run before updateButtonLabels, because animateAddButtonFor
						// compares the current label with the variant's new in-cart state.
						animateAddButtonFor(selectedVariant);
					}
					updateButtonLabels(selectedVariant);
				} else {
					if (AppConfig.instance
							.getPlatformName().equalsIgnoreCase("zepo")) {
						if (selectedVariant.getInventoryQuantity() == -1) {
							setActionButtons(false);
						} else {
							setActionButtons(true);
						}
					} else {
						setActionButtons(true);
					}
				}
			} else {
				setActionButtons(false);
				if (selectedVariant != null) {
					if (animate) {
						animateAddButtonFor(selectedVariant);
					}
					updateButtonLabels(selectedVariant);
				}
			}
		}
	}

	/**
	 * Sets the look of both add buttons. In enquiry mode both read "send enquiry" whatever the
	 * stock state. Otherwise they are enabled and colored, or disabled, gray and labeled out of
	 * stock.
	 */
	public void setActionButtons(boolean outOfStock) {
		if (product.isEnquiryEnabled()) {
			addToCartButton.setText(getString(R.string.send_enquiry));
			bottomAddToCartButton.setText(getString(R.string.send_enquiry));
			addToCartButton.setBackgroundColor(getResources().getColor(R.color.title_background_color_2));
			bottomAddToCartButton.setTextColor(getResources().getColor(R.color.white_color));
		} else {
			if (!outOfStock) {
				bottomAddToCartButton.setEnabled(true);
				bottomAddToCartButton.setText(this.getResources().getString(
						R.string.addToCart));
				bottomAddToCartButton.setBackgroundColor(getResources().getColor(R.color.title_background_color_2));
				bottomAddToCartButton.setTextColor(getResources().getColor(R.color.white_color));

				addToCartButton.setEnabled(true);
				addToCartButton.setText(this.getResources().getString(
						R.string.addToCart));
				addToCartButton.setBackgroundColor(getResources().getColor(R.color.title_background_color_2));
				addToCartButton.setTextColor(getResources().getColor(R.color.white_color));
			} else {
				bottomAddToCartButton.setEnabled(false);
				bottomAddToCartButton.setText(this.getResources().getString(
						R.string.outOfStock));
				bottomAddToCartButton.setTextColor(getResources().getColor(R.color.text_new_gray_color));
				bottomAddToCartButton.setBackgroundColor(getResources().getColor(R.color.divider_gray_color));

				addToCartButton.setEnabled(false);
				addToCartButton.setText(this.getResources().getString(
						R.string.outOfStock));
				addToCartButton.setTextColor(getResources().getColor(R.color.text_new_gray_color));
				addToCartButton.setBackgroundColor(getResources().getColor(R.color.divider_gray_color));
			}
		}
	}

	private void updateWishIcon() {
		// A wishlist index of -1 means the product is not in the wishlist.
		int index = DataManager.getInstance(appContext).getWishlistIndex(product);
		Bitmap imageBitmap = null;
		if (index != -1) {
			// Already in wishlist
			inWishlist = true;
			imageBitmap = wishlistIconOn;

			wishIcon.setImageBitmap(imageBitmap);
		} else {
			// Not in wishlist
			inWishlist = false;
			imageBitmap = wishlistIconOff;

			wishIcon.setImageBitmap(null);
		}

		wishlistImage.setImageBitmap(imageBitmap);
		bottomWishlistImage.setImageBitmap(imageBitmap);
	}

	/**
	 * Forwards to HostActivity.sendRequest with this activity's messenger, so the reply returns to
	 * ActivityMessageHandler carrying the same code.
	 */
	public void sendMessageToService(int requestCode, Bundle extras) {
		sendRequest(requestCode, extras,
				messenger);
	}

	@SuppressLint("HandlerLeak")
	private class ActivityMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Routes each reply by the request code it answers: 6 goes to the product, 9 to
			// add-to-cart, 10 to the wishlist, 43 to the enquiry, 32 to the config and 42 to the
			// description. Unknown codes go to the base Handler.
			switch (msg.what) {
				case 6:
					onProductLoaded(msg);
					break;
				case 9:
					onAddToCartResult(msg);
					break;
				case 10:
					onWishlistUpdated(msg);
					break;
				case 43:
					onEnquirySent(msg);
					break;
				case 32:
					onConfigReceived(msg);
					break;
				case 42:
					onDescriptionMessage(msg);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	/**
	 * On success the enquiry form closes; on failure it stays open so the user can send again. The
	 * progress dialog is dismissed in both cases.
	 */
	private void onEnquirySent(Message msg) {
		try {
			Bundle extras = msg.getData();
			boolean success = extras.getBoolean("REQUEST_STATUS");
			if (success) {
				showMessage("Your enquiry has been sent successfully.");
				enquiryDialog.dismiss();
			} else {
				showMessage("Failed to send your enquiry.");
			}
			enquiryProgressDialog.dismiss();
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
	}

	/**
	 * The config reply is a JSON string carrying two booleans. getBoolean throws when either key
	 * is missing, and then the whole bind is skipped and the error reported.
	 */
	private void onConfigReceived(Message msg) {
		try {
			Bundle extras = msg.getData();
			String response = extras.getString(getString(R.string.config));
			JSONObject jsonObject = new JSONObject(response);
			shippingChargeEnabled = jsonObject.getBoolean(getString(R.string.shipping_charge));
			moreSectionEnabled = jsonObject.getBoolean(getString(R.string.is_more_section));
			applyProductData();
			bindAllViews();
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
	}

	/**
	 * The icon is refreshed only on success, so a failed request leaves the old state in place.
	 */
	private void onWishlistUpdated(Message msg) {
		try {
			Bundle extras = msg.getData();
			boolean success = extras.getBoolean("REQUEST_STATUS");
			if (success) {
				updateWishIcon();
			}
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
	}

	/**
	 * Hides the overlay and puts its background back to white. Only replies tagged as an add are
	 * handled: the service's message is shown, and on success the matching variant is marked as in
	 * the cart. The flip and relabel run only when that variant is the selected one. The cart
	 * badge is updated for every reply.
	 */
	private void onAddToCartResult(Message msg) {
		try {
			Bundle extras = msg.getData();
			progressOverlay.setVisibility(View.GONE);
			progressOverlay.setBackgroundColor(Color.WHITE);
			boolean success = extras.getBoolean("REQUEST_STATUS");
			if (extras.containsKey("TAG")) {
				if (extras.getString("TAG").equalsIgnoreCase(
						getString(R.string.add))) {
					if (extras.containsKey(getString(R.string.add))) {
						String message = extras
								.getString(getString(R.string.add));
						showMessage(message);
						if (message
								.contains(appContext.getString(R.string.no_quantity))) {
						}
						if (success && extras.containsKey(getString(R.string.cart_item))) {
							CartItem cartItem = (CartItem) extras
									.getSerializable(getString(R.string.cart_item));
							int variantIndex = variantRepository
									.getVariantIndex(product,
											cartItem.getVariantId());
							if (variantIndex != -1
									&& product.getVariants() != null
									&& product.getVariants().size() > variantIndex) {
								Variant variant = product.getVariants()
										.get(variantIndex);
								variant.setInCart(true);
								if (selectedVariant != null
										&& selectedVariant
												.getId()
												.equalsIgnoreCase(
														variant.getId())) {
									animateAddButtonFor(variant);
									updateButtonLabels(variant);
								}
							}
						}
					}
				}
			}
			updateCartBadge();
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
	}

	/**
	 * In enquiry mode both buttons keep the "send enquiry" text; otherwise the label is "go to
	 * cart" when the variant is already in the cart and "add to cart" when it is not.
	 */
	private void updateButtonLabels(Variant variant) {
		if (product.isEnquiryEnabled()) {
			addToCartButton.setText(getString(R.string.send_enquiry));
			bottomAddToCartButton.setText(getString(R.string.send_enquiry));
			addToCartButton.setBackgroundColor(getResources().getColor(R.color.title_background_color_2));
			bottomAddToCartButton.setTextColor(getResources().getColor(R.color.white_color));
		} else {
			if (variant.isInCart()) {
				addToCartButton.setText(getString(R.string.go_to_cart));
				bottomAddToCartButton
						.setText(getString(R.string.go_to_cart));
			} else {
				addToCartButton.setText(getString(R.string.addToCart));
				bottomAddToCartButton.setText(getString(R.string.addToCart));
			}
		}
	}

	/**
	 * Animates whichever button is on screen: the inline one when the bottom bar is GONE, and the
	 * bottom one otherwise. The flip runs only when the label is about to change, that is "add to
	 * cart" with the variant now in the cart, or "go to cart" with it no longer in the cart.
	 */
	private void animateAddButtonFor(Variant variant) {
		if (bottomBar.getVisibility() == View.GONE) {
			if (addToCartButton.getText().toString()
					.equalsIgnoreCase(getString(R.string.addToCart))) {
				if (variant.isInCart()) {
					animateAddButton(addToCartButton, variant);
				}
			} else if (addToCartButton
					.getText()
					.toString()
					.equalsIgnoreCase(
							getString(R.string.go_to_cart))) {
				if (!variant.isInCart()) {
					animateAddButton(addToCartButton, variant);
				}
			}
		} else {
			if (bottomAddToCartButton
					.getText()
					.toString()
					.equalsIgnoreCase(getString(R.string.addToCart))) {
				if (variant.isInCart()) {
					animateAddButton(bottomAddToCartButton, variant);
				}
			} else if (bottomAddToCartButton
					.getText()
					.toString()
					.equalsIgnoreCase(
							getString(R.string.go_to_cart))) {
				if (!variant.isInCart()) {
					animateAddButton(bottomAddToCartButton, variant);
				}
			}
		}
	}

	/**
	 * The loaded product replaces the one from the intent. dataLoaded is set after the try block,
	 * so a failed or broken reply also enables bottom-bar updates on scroll.
	 */
	private void onProductLoaded(Message msg) {
		try {
			Bundle extras = msg.getData();
			progressOverlay.setVisibility(View.GONE);
			boolean success = extras.getBoolean("REQUEST_STATUS");
			if (success) {
				product = (Product) extras
						.getSerializable(getString(R.string.list));
				ArrayList<Variant> variants = product
						.getVariants();
				// A product with exactly one variant always selects it.
				if (variants != null
						&& variants.size() == 1) {
					selectedVariantId = variants.get(0)
							.getId();
				}
				if (variantRepository.getVariant(product, selectedVariantId) == null) {
					// The given product lacked this variant: the caller's index picks from the loaded
					// ones, and the first is taken when it names none.
					selectedVariantId = variants != null && selectedVariantIndex >= 0 && selectedVariantIndex < variants.size()
							? variants.get(selectedVariantIndex).getId() : "";
				}
				// An empty id falls back to the first variant. For example, intent ID 2 against
				// loaded variants with ids a, b and c, none of them "2", selects c; with ID -1 the
				// id becomes "" and then a.
				if (TextUtils.isEmpty(selectedVariantId)
						&& variants != null && variants.size() > 0) {
					selectedVariantId = variants.get(0)
							.getId();
				}
				applyProductData();
				bindAllViews();
			} else {
				showFetchError();
			}
			// Any TAG text in the reply is shown as a message, whether or not the load succeeded.
			if (extras.containsKey("TAG")) {
				showMessage(extras.getString("TAG"));
			}
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
		}
		dataLoaded = true;
	}

	/**
	 * Builds one block of tappable value cells per option. With option filtering on, later options
	 * list only the values that are still reachable. A single option named like the default title
	 * hides the picker. Options with no values are skipped, but i still advances, so
	 * selectedOptions[i] stays aligned with the option list.
	 */
	private void buildOptionViews() {
		ArrayList<ProductOption> opList;
		if (AppConfig.instance
				.isOptionFilteringEnabled()) {
			opList = computeOptionChoices();
		} else {
			opList = optionList;
		}
		boolean showOptions = true;
		if (opList != null && opList.size() == 1) {
			if (opList
					.get(0)
					.getName()
					.equalsIgnoreCase(getString(R.string.default_title))) {
				showOptions = false;
			}
		}
		if (showOptions && opList != null && opList.size() > 0) {
			optionsLayout.removeAllViews();
			optionsLayout.setVisibility(View.VISIBLE);
			LayoutInflater inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < opList.size(); i++) {
				final ProductOption option = opList.get(i);
				if (option.getValues().size() > 0) {
					View view = inflater
							.inflate(
									R.layout.product_options_container,
									null);
					FlowLayout optionsFlow = (FlowLayout) view
							.findViewById(R.id.action_product_details_option_1_FlowLayout);
					ArrayList<String> options = option.getValues();
					TextView optionNameView = (TextView) view
							.findViewById(R.id.action_product_details_option_1_TextView);
					optionNameView.setText(String.format("%s%s", "Select ",
							option.getName()));
					String selectedOption = selectedOptions[i];
					for (int j = 0; j < options.size(); j++) {
						final View cellView = inflater
								.inflate(
										R.layout.product_options_layout,
										null);
						TextView txt_option = (TextView) cellView
								.findViewById(R.id.product_options_textView);
						String opiton = options.get(j);
						// The cell whose value equals the current selection gets the selected
						// border and text color; the match is case-sensitive.
						if (opiton.equals(selectedOption)) {
							cellView.setBackground(getResources().getDrawable(R.drawable.selected_rectangle_border));
							txt_option.setTextColor(selectedOptionTextColor);
						}
						if (!TextUtils.isEmpty(opiton)) {
							txt_option.setText(Html.fromHtml(opiton));
						} else {
							txt_option.setText(" ");
						}

						FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.rightMargin = (int) ProductDetailsActivity.this
								.getResources().getDimension(
										R.dimen.top_margin_10);
						lp.topMargin = (int) ProductDetailsActivity.this
								.getResources().getDimension(
										R.dimen.top_margin_10);
						cellView.setLayoutParams(lp);
						// The loop index is copied into an effectively-final local so the click
						// listener can capture it.
						int position = i;
						cellView.setTag(opiton);
						cellView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A tap clears the selection at this position and every later one,
								// then stores the tapped value. For example, with [Red, M],
								// tapping Blue gives [Blue, ""]. The options are then rebuilt and
								// the cart buttons refreshed with the flip.
								for (int k = position; k < selectedOptions.length; k++) {
									selectedOptions[k] = "";
								}
								selectedOptions[position] = (String) v
										.getTag();
								buildOptionViews();
								refreshCartButtons(true);
							}
						});
						optionsFlow.addView(cellView);
					}
					optionsLayout.addView(view);
				}
			}
			// After the first build, every rebuild maps the selection to a variant, and then
			// prices, product info and the variant image follow it.
			if (!firstLoad) {
				findVariantIndex();
			}
			firstLoad = false;
			bindPrices();
			bindProductInfo();
			showVariantImage();
		} else {
			// When the picker is hidden because of the default title, the variant is still
			// resolved and the prices bound; the variant image is shown only after the first
			// build.
			if (!showOptions) {
				if (!firstLoad) {
					findVariantIndex();
					showVariantImage();
				}
				firstLoad = false;
				bindPrices();
			}
			optionsLayout.removeAllViews();
			optionsLayout.setVisibility(View.GONE);
		}
	}

	private void showVariantImage() {
		if (product.getVariants() != null
				&& product.getVariants().size() > 0) {
			selectedVariant = variantRepository.getVariant(product, selectedVariantId);
		} else {
			selectedVariant = null;
		}
		if (selectedVariant != null) {
			ArrayList<ProductImage> images = selectedVariant.getImages();
			if (images != null && images.size() > 0) {
				// The first variant image's position, minus one, is used as the pager page;
				// position 3 opens page 2.
				int position = images.get(0).getPosition();
				imagePager.setCurrentItem(position - 1);
			}
		}
	}

	/**
	 * The dialog cannot be cancelled. "Try Again" sends the code 6 product request again behind a
	 * transparent overlay, and "Close" finishes the activity.
	 */
	private void showFetchError() {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
				this);
		dialogBuilder
				.setMessage(this
						.getResources()
						.getString(R.string.product_fetch_fail))
				.setPositiveButton("Try Again",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								try {
									Bundle bundle = new Bundle();
									bundle.putSerializable(
															getString(R.string.list),
															product);
									sendMessageToService(
											6,
											bundle);
									progressOverlay
											.setVisibility(View.VISIBLE);
									progressOverlay
											.setBackgroundColor(Color.TRANSPARENT);
								} catch (Exception e) {
									ErrorReportTask exceptionReporter = new ErrorReportTask(
											ProductDetailsActivity.this,
											e,
											ProductDetailsActivity.this
													.getResources()
													.getString(
															R.string.app_id),
											ProductDetailsActivity.this
													.getResources()
													.getString(
															R.string.api_key),
											getClass()
													.getSimpleName());
									exceptionReporter
											.execute();
								}
							}
						})
				.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								ProductDetailsActivity.this
										.finish();
							}
						});
		android.support.v7.app.AlertDialog alert = dialogBuilder.create();
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Narrows the values offered for later options to those that actual variants allow. The first
	 * option is kept whole. Only variants whose first value matches the first selection, ignoring
	 * case, are used. Option s then lists the distinct values at s among those variants whose
	 * value at s-1 equals selectedOptions[s-1], or among all of them while that previous selection
	 * is empty. For example, with variants (Red,S,Cotton), (Red,M,Silk) and (Blue,L,Cotton) and
	 * selection [Red,M,""], size offers S and M, and material offers Silk.
	 */
	private ArrayList<ProductOption> computeOptionChoices() {
		ArrayList<ProductOption> optionChoices = null;
		try {
			optionChoices = new ArrayList<>();
			// When nothing is chosen for the first option, the full option list is returned
			// unfiltered.
			if (selectedOptions != null && selectedOptions.length > 0
					&& !TextUtils.isEmpty(selectedOptions[0])) {
				if (product.getVariants() != null
						&& product.getVariants().size() > 0) {
					String firstSelection = selectedOptions[0];
					ProductOption firstOption = optionList.get(0);
					optionChoices.add(firstOption);
					ArrayList<Variant> variants = product
							.getVariants();
					ArrayList<Variant> matchedVariants = new ArrayList<>();
					for (int v = 0; v < variants.size(); v++) {
						ArrayList<ProductOption> variantOptions = variants
								.get(v).getOptions();
						if (variantOptions.size() > 0) {
							if (firstSelection
									.equalsIgnoreCase(variantOptions
											.get(0)
											.getName())) {
								matchedVariants.add(variants
										.get(v));
							}
						}
					}
					String lastSelection = "";
					for (int s = 1; s < selectedOptions.length; s++) {
						// Each narrowed option is a new ProductOption that copies name, id,
						// position, product id and type, so optionList itself is never changed.
						ProductOption newOption = new ProductOption();
						ProductOption oldOption = optionList
								.get(s);
						ArrayList<String> choices = new ArrayList<>();
						newOption.setName(oldOption.getName());
						newOption.setId(oldOption.getId());
						newOption.setPosition(oldOption.getPosition());
						newOption.setProductId(oldOption.getProductId());
						newOption.setType(oldOption.getType());
						for (int mv = 0; mv < matchedVariants.size(); mv++) {
							Variant matchedVariant = matchedVariants
									.get(mv);
							ArrayList<ProductOption> variantOptions = matchedVariant
									.getOptions();
							if (variantOptions.size() > s) {
								String currentChoice = variantOptions
										.get(s).getName();
								String lastChoice = variantOptions
										.get(s - 1)
										.getName();
								if (TextUtils
										.isEmpty(lastSelection)
										|| lastSelection.equalsIgnoreCase(lastChoice)) {
									if (!choices.contains(currentChoice)) {
										choices.add(currentChoice);
									}
								}
							}
						}
						newOption.setValues(choices);
						optionChoices.add(newOption);
						// Only the immediately previous selection narrows the next option; earlier
						// selections take effect through matchedVariants only for the first
						// option.
						lastSelection = selectedOptions[s];
					}
				}
			} else {
				optionChoices = optionList;
			}
		} catch (Exception e) {
			ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
					this.getResources().getString(R.string.app_id),
					this.getResources().getString(R.string.api_key),
					this.getClass().getSimpleName());
			exceptionReporter.execute();
			// On any exception the full option list is returned, so the picker still renders.
			optionChoices = optionList;
		}
		return optionChoices;
	}

	/**
	 * Returns -1 when the selection maps to a variant, or when there is nothing more to ask for.
	 * Otherwise it returns the index of the first unchosen option. It always resets the index and
	 * id first, so a selection that matches no variant leaves the id "".
	 */
	private int findVariantIndex() {
		selectedVariantIndex = -1;
		selectedVariantId = "";
		// Matching runs only when option filtering is enabled; otherwise the method just clears
		// the selection state and returns -1.
		if (AppConfig.instance.isOptionFilteringEnabled()) {
			String findId = "";
			for (int i = 0; i < selectedOptions.length; i++) {
				// At the first empty selection, the values chosen so far are joined with no
				// separator and compared, ignoring case, with each variant's joined option values.
				// For example, [Red, ""] gives "Red", which misses "RedS" and "RedM" on two-option
				// variants, so 1 is returned and the toast asks for the second option.
				if (TextUtils.isEmpty(selectedOptions[i])) {
					ArrayList<Variant> comparedVariants = product
							.getVariants();
					for (int j = 0; j < comparedVariants.size(); j++) {
						String sumId = "";
						Variant variant = comparedVariants
								.get(j);
						ArrayList<ProductOption> variantOptions = variant
								.getOptions();
						for (int k = 0; k < variantOptions.size(); k++) {
							sumId += variantOptions.get(k).getName();
						}
						if (findId.equalsIgnoreCase(sumId)) {
							selectedVariantIndex = j;
							selectedVariantId = variant.getId();
							return -1;
						}
					}
					return i;
				} else {
					findId += selectedOptions[i];
				}
			}

			// With every option chosen, the full joined string is compared, so [Red, M] gives
			// "RedM" and matches the variant (Red, M).
			ArrayList<Variant> comparedVariants = product
					.getVariants();
			for (int j = 0; j < comparedVariants.size(); j++) {
				String sumId = "";
				Variant variant = comparedVariants
						.get(j);
				ArrayList<ProductOption> variantOptions = variant.getOptions();
				for (int k = 0; k < variantOptions.size(); k++) {
					sumId += variantOptions.get(k).getName();
				}
				if (findId.equalsIgnoreCase(sumId)) {
					selectedVariantIndex = j;
					selectedVariantId = variant.getId();
					return -1;
				}
			}
		}
		return -1;
	}

	private void setupEmptyHook() {
	}

	/**
	 * The indicator is attached to the pager after the new adapter is set.
	 */
	private void setupImagePager() {
		pagerAdapter = new ProductImagePagerAdapter(this);
		imagePager.setAdapter(pagerAdapter);
		pageIndicator.setViewPager(imagePager);
	}

	/**
	 * Pages the product's images; it captures the list when constructed and never refreshes it.
	 */
	class ProductImagePagerAdapter extends PagerAdapter {
		Context context;
		// In Product Details, an ArrayList have ProductImages of a Product
		ArrayList<ProductImage> pagerImages = null;
		LayoutInflater inflater;
		private Picasso picasso;

		public ProductImagePagerAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			picasso = Picasso.with(this.context);
			// A product without images gets a single placeholder entry with an empty URL, so the
			// pager still has one page, showing the no-image drawable.
			if (product.getImages() == null ||
					product.getImages().size() == 0) {
				ProductImage noImg = new ProductImage();
				noImg.setUrl("");
				pagerImages = new ArrayList<>();
				pagerImages.add(noImg);
			} else {
				pagerImages = product.getImages();
			}
		}

		@Override
		public int getCount() {
			return pagerImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = inflater.inflate(R.layout.pager_item, container, false);
			final ImageView imageView = (ImageView) view
					.findViewById(R.id.pager_item_imageView);
			final ProgressBar imagePb = (ProgressBar) view.findViewById(R.id.pager_item_progressBar);
			ProductImage productImage = pagerImages.get(position);
			if (productImage != null) {
				// The page indicator is hidden when there is only one page and shown otherwise.
				if (pagerImages.size() == 1) {
					indicatorLayout.setVisibility(View.INVISIBLE);
				} else {
					indicatorLayout.setVisibility(View.VISIBLE);
				}
				if (!TextUtils.isEmpty(productImage.getUrl())) {
					final String imageUrl = productImage.getUrl();
					imageView.setImageResource(0);
					final int imgWidth = ProductDetailsActivity.this.getResources().getDisplayMetrics().widthPixels;
					final int imgHeight = (int) getResources().getDimension(R.dimen.pdp_img_height);
					// Picasso first resizes to a square whose side is the ceiling of the square
					// root of the target area; a 1080-pixel width and an 800-pixel height give
					// sqrt(864000), about 929.5, so 930. The scale transform and a center crop are
					// then applied.
					int areaSize = (int) Math.ceil(Math.sqrt(imgWidth * imgHeight));
					picasso.load(imageUrl)
							.resize(areaSize, areaSize)
							.transform(new ru.truba.touchgallery.ScaleTransformation(context, imgWidth, imgHeight))
							.centerCrop()
							.into(
									imageView,
									new com.squareup.picasso.Callback() {
										@Override
										public void onSuccess() {
											imagePb.setVisibility(View.GONE);
										}

										/**
										 * Retries the load without resizing.
										 */
										@Override
										public void onError() {
											picasso.load(imageUrl)
													.transform(new ru.truba.touchgallery.ScaleTransformation(context, imgWidth, imgHeight))
													.into(
															imageView,
															new com.squareup.picasso.Callback() {

																@Override
																public void onSuccess() {
																	imagePb.setVisibility(View.GONE);
																}

																@Override
																public void onError() {
																	// When both attempts fail, the spinner is hidden and
																	// the no-image drawable is shown.
																	imagePb.setVisibility(View.GONE);
																	imageView.setImageResource(R.drawable.icon_product_no_image);
																}
															}
													);
										}
									}
							);
				} else {
					imageView
							.setImageResource(R.drawable.icon_product_no_image);
				}
			}
			imageView.setTag(position);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only non-empty URLs are passed to the full-screen viewer, along with the
					// tapped page index; with only the placeholder page, nothing opens.
					ArrayList<String> images = new ArrayList<String>();
					for (int i = 0; i < pagerImages.size(); i++) {
						String imageUrl = pagerImages.get(i).getUrl();
						if (!TextUtils.isEmpty(imageUrl)) {
							images.add(imageUrl);
						}
					}
					if (images.size() > 0) {
						Intent intent = new Intent(ProductDetailsActivity.this,
								ProductFullScreenActivity.class);
						intent.putExtra("position", position);
						intent.putStringArrayListExtra("imageUrls", images);
						startActivity(intent);
						overridePendingTransition(R.anim.shopify_left_in,
								R.anim.shopify_right_out);
					}
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Works in one of two modes. If the selected variant is already in the cart, it opens the cart
	 * screen instead of adding. Otherwise it builds a text listing each option's name and value,
	 * such as "\nColor : Red\nSize : M", to show in a confirm dialog. A variant that cannot be
	 * resolved is described by the default-title text.
	 */
	private void addVariantToCart(int quantity) {
		boolean isNotGoToCart = true;
		String variantDetail = "";
		if (product.getVariants() != null
				&& product.getVariants().size() > 0) {
			Variant variant = variantRepository
					.getVariant(product, selectedVariantId);
			if (variant != null && variant.isInCart()) {
				try {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("feature_name", getString(R.string.title_shopping_cart));
					jsonObj.put("container_id", "2");
					Intent intent = new Intent(getApplicationContext(),
							MainActivityContainer.class);
					intent.putExtra("feature_details",
									jsonObj.toString());
					startActivity(intent);
					isNotGoToCart = false;
				} catch (Exception e) {
					ErrorReportTask exceptionReporter = new ErrorReportTask(this, e,
							this.getResources().getString(R.string.app_id),
							this.getResources().getString(R.string.api_key),
							this.getClass().getSimpleName());
					exceptionReporter.execute();
				}

			} else {
				if (variant != null) {
					ArrayList<ProductOption> parentOptions = product
							.getOptions();
					ArrayList<ProductOption> variantOptions = variant
							.getOptions();
					for (int i = 0; i < variantOptions.size(); i++) {
						String valueHtml = variantOptions.get(i).getName();
						String value = "" + Html.fromHtml(valueHtml);
						// Option names come from the product's options by the same index as the
						// variant's values, so both lists are assumed to be aligned by position.
						variantDetail += "\n" + parentOptions.get(i).getName()
								+ " : " + value;
					}
				} else {
					variantDetail = getString(R.string.default_title);
				}
			}
		}
		if (isNotGoToCart) {
			// A default-title variant is added without confirmation. A product without variants
			// has an empty detail text, so it goes to the confirm dialog.
			if (variantDetail.contains(this.getResources().getString(
					R.string.default_title))) {
				progressOverlay
						.setVisibility(View.VISIBLE);
				progressOverlay.setBackgroundColor(Color.TRANSPARENT);

				CartItem cartItem = new CartItem();
				cartItem.setProduct(product);
				cartItem.setQuantity(quantity);
				cartItem.setVariantIndex(selectedVariantIndex);
				cartItem.setVariantId(selectedVariant.getId());
				Bundle bundle = new Bundle();
				bundle.putString("TAG", getString(R.string.add));
				bundle.putSerializable(getString(R.string.cart_item), cartItem);
				// The add request with code 9 leaves the transparent overlay up until
				// onAddToCartResult hides it.
				sendMessageToService(9,
						bundle);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setMessage(
						this.getResources().getString(
								R.string.add_to_cart_alert_msg)
								+ " " + variantDetail)
						.setPositiveButton("Confirm",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										progressOverlay
												.setVisibility(View.VISIBLE);
										progressOverlay
												.setBackgroundColor(Color.TRANSPARENT);

										CartItem cartItem = new CartItem();
										cartItem.setProduct(product);
										cartItem.setQuantity(quantity);
										cartItem.setVariantIndex(selectedVariantIndex);
										cartItem.setVariantId(selectedVariant.getId());
										Bundle bundle = new Bundle();
										bundle.putString("TAG", getString(R.string.add));
										bundle.putSerializable(
												getString(R.string.cart_item),
												cartItem);
										sendMessageToService(
											9,
												bundle);
										dialog.cancel();
									}
								})
						.setNegativeButton("Change",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	private void animateAddButton(final View addButton, final Variant variant) {
		// The target is chosen by view id, so any view other than the inline button animates the
		// bottom button.
		if (addButton.getId() == R.id.btn_add_to_cart) {
			addToCartAnimator.setTarget(addToCartButton);
		} else {
			addToCartAnimator.setTarget(bottomAddToCartButton);
		}
		addToCartAnimator.start();
		// The animator is shared: the listener of an earlier flip goes before this one is added.
		addToCartAnimator.removeAllListeners();
		addToCartAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	class AddToCartClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				// In enquiry mode the button opens the enquiry form instead of adding to the cart.
				if (product.isEnquiryEnabled()) {
					showEnquiryDialog();
				} else {
					int position = findVariantIndex();
					if (position == -1) {
						addVariantToCart(1);
					} else {
						String missingOption = "Product";
						if (optionList.size() > position) {
							missingOption = optionList.get(position).getName();
						}
						Toast toast = Toast.makeText(getApplicationContext(),
								"Please Select " + missingOption,
								Toast.LENGTH_SHORT);
						int tabHeight = getResources().getDimensionPixelSize(
								R.dimen.abc_action_bar_default_height_material);
						toast.setGravity(Gravity.TOP
								| Gravity.CENTER_HORIZONTAL, 0, tabHeight + 20);
						toast.show();
					}
				}
			} catch (Exception e) {
				ErrorReportTask exceptionReporter = new ErrorReportTask(ProductDetailsActivity.this, e,
						ProductDetailsActivity.this.getResources()
								.getString(R.string.app_id), ProductDetailsActivity.this.getResources()
								.getString(R.string.api_key),
						ProductDetailsActivity.this.getClass().getSimpleName());
				exceptionReporter.execute();
			}
		}
	}

	View.OnClickListener sizeChartClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// The size chart is JSON text. Only content_type "html" acts, and it opens the
				// first data entry's url in WebViewTitleActivity titled with the product name;
				// other types do nothing.
				String sizeChart = product.getSizeChart();
				if (!TextUtils.isEmpty(sizeChart)) {
					JSONObject varientObj = new JSONObject(sizeChart);
					String contentType = varientObj
							.optString("content_type");
					if (contentType.equals("html")) {
						JSONArray dataArr = varientObj.getJSONArray("data");
						JSONObject sizeChartObj = dataArr.getJSONObject(0);
						String sizeChartUrl = sizeChartObj.getString("url");
						Intent intent = new Intent(
								ProductDetailsActivity.this,
								WebViewTitleActivity.class);
						intent.putExtra("url", sizeChartUrl);
						intent.putExtra("title", product.getTitle());
						startActivity(intent);
						overridePendingTransition(
								R.anim.shopify_right_in,
								R.anim.shopify_left_out);
					}
				}
			} catch (Exception e) {
				ErrorReportTask exceptionReporter = new ErrorReportTask(ProductDetailsActivity.this, e,
						ProductDetailsActivity.this.getResources()
								.getString(R.string.app_id), ProductDetailsActivity.this.getResources()
								.getString(R.string.api_key),
						ProductDetailsActivity.this.getClass().getSimpleName());
				exceptionReporter.execute();
			}
		}
	};

	private class WishlistClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The toast reflects the current state, but the same request, code 10 tagged as an
			// add, is sent in both cases; onWishlistUpdated redraws the icon from the wishlist
			// data after a successful reply.
			if (!inWishlist) {
				showMessage(ProductDetailsActivity.this.getResources().getString(
						R.string.adding_to_wishlist));
			} else {
				showMessage(ProductDetailsActivity.this.getResources().getString(
						R.string.remove_from_wishlist));
			}
			Bundle bundle = new Bundle();
			bundle.putString("TAG", getString(R.string.add));
			bundle.putSerializable(getString(R.string.wish_list),
					product);
			sendMessageToService(
				10, bundle);
		}
	}

	class ShareClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Spanned pname;
			if (!TextUtils.isEmpty(product.getTitle())) {
				pname = Html.fromHtml(product.getTitle());
			} else {
				pname = Html.fromHtml(" ");
			}
			String message;
			// With deep links enabled, the text ends with the deep-link host, the product path and
			// the product id; otherwise it ends with the product's URL.
			if (AppConfig.instance != null &&
					AppConfig.instance.isDeepLinkEnabled()) {
				message = "Check out what I have found on the "
						+ ProductDetailsActivity.this.getString(R.string.app_name)
						+ ". \n"
						+ "I think you will like the "
						+ pname + ".\n\n"
						+ getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + product.getId();
			} else {
				message = "Check out what I have found on the "
						+ ProductDetailsActivity.this.getString(R.string.app_name)
						+ ". \n"
						+ "I think you will like the "
						+ pname + ".\n\n"
						+ product.getProductUrl();
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(share,
					"Sharing " + pname + " via "
							+ ProductDetailsActivity.this.getString(R.string.app_name))
			);
			// Each share is tracked as a product-shared event with the product id and a value of
			// 1.
			appUtility
					.trackEvent(ProductDetailsActivity.this.getString(R.string.category_product),
							ProductDetailsActivity.this
									.getString(R.string.action_product_shared),
				product.getId(), 1L);
		}
	}

	/**
	 * Keeps navigation within the description page's host inside the WebView and sends links to
	 * any other host, or with no host, to an external ACTION_VIEW intent.
	 */
	private class DescriptionWebViewClient extends WebViewClient {
		String host;

		DescriptionWebViewClient(String url) {
			this.host = Uri.parse(url).getHost();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String hostName = uri.getHost();
			if (hostName != null && hostName.equals(host)) {
				return false;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
			return true;
		}
	}

	/**
	 * Builds a new form on every call with a quantity spinner holding "1" to "999". Fields are
	 * checked in order: name, email and its format, mobile and its format, and message. Only the
	 * first failure is reported.
	 */
	private void showEnquiryDialog() {
		enquiryDialog = new Dialog(this);
		enquiryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		enquiryDialog.setContentView(R.layout.activity_enquiry);
		final EditText nameView = (EditText) enquiryDialog.findViewById(R.id.enquiry_name_et);
		final EditText emailView = (EditText) enquiryDialog.findViewById(R.id.enquiry_email_et);
		final EditText mobileView = (EditText) enquiryDialog.findViewById(R.id.enquiry_mobile_et);
		final EditText msgView = (EditText) enquiryDialog.findViewById(R.id.enquiry_message_et);
		final Spinner quantitySpinner = (Spinner) enquiryDialog.findViewById(R.id.editaddressactivity_country_spinner);

		ArrayList<String> vals = new ArrayList<>();
		for (int i = 1; i < 1000; i++) {
			vals.add("" + i);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, vals);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		quantitySpinner.setAdapter(adapter);

		Button submitView = (Button) enquiryDialog.findViewById(R.id.editaddressactivity_submit_button);
		submitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameView.getText().toString().trim();
				String email = emailView.getText().toString().trim();
				String mobile = mobileView.getText().toString().trim();
				String msg = msgView.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					showMessage("Please enter your name");
				} else if (TextUtils.isEmpty(email)) {
					showMessage("Please enter your email");
				} else if (!appUtility.isValidEmail(email)) {
					showMessage("Please enter valid email");
				} else if (TextUtils.isEmpty(mobile)) {
					showMessage("Please enter your mobile number");
				} else if (!appUtility.isValidMobile(mobile)) {
					showMessage(getString(R.string.please_enter_valid_mobile));
				} else if (TextUtils.isEmpty(msg)) {
					showMessage("Please enter your message");
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("name", name);
					bundle.putString("email", email);
					bundle.putString("mobile", mobile);
					bundle.putString("message", msg);
					bundle.putString("product_id", product.getId());
					// The option id is the current selectedVariantId, which may be "" when no
					// variant is resolved.
					bundle.putString("option_id", selectedVariantId);
					bundle.putString("quantity", quantitySpinner.getSelectedItem().toString());
					// The enquiry goes out with code 43, and the progress dialog stays up until
					// onEnquirySent handles the reply.
					sendMessageToService(43, bundle);
					enquiryProgressDialog.show();
				}
			}
		});
		enquiryDialog.getWindow().getAttributes().windowAnimations = R.style.sortDialogAnimation;
		enquiryDialog.show();
	}

	/**
	 * Shows a dialog with a numeric-only input for a delivery check.
	 */
	private void showDeliveryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setMessage(getString(R.string.check_deliver_options));
		builder.setTitle(getString(R.string.delivery));
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {


			}
		});
		builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {

			}
		});
		builder.show();
	}
}
