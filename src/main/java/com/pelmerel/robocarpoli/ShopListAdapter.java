/*
 * Turns a list of product keys into cards. getItemCount, getItemViewType and onBindViewHolder all
 * consult the isReady supplier and the list size, so they agree on whether a position shows a
 * product card or the single info card. ShopHolder looks the key up in Shop and fills in the
 * title, description, price, image and listeners. EmptyShopHolder picks a status message from the
 * ready state and the network state. The key list is kept by reference, so in-place changes by its
 * owner show up after the owner notifies the adapter.
 */
package com.pelmerel.robocarpoli;

import binding.TextBinder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelmerel.roilab.assets.DisplayUtils;
import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.Purchased;
import com.pelmerel.roilab.assets.Shop;
import com.pelmerel.roilab.assets.ShopProduct;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Shows one product card per product key. When the list is empty or isReady.invoke() yields false, it
 * shows a single info card instead.
 */
public final class ShopListAdapter extends RecyclerView.Adapter {
    private static final String TAG = "ShopListAdapter";
    private static final int TYPE_INFO = 0;
    private static final int TYPE_PRODUCT = 1;
    public static final Companion Companion = new Companion(null);

    private final Context context;
    private final Activity activity;
    private final List<String> productList;
    /**
     * When false, both card kinds are fixed at 300 dp wide in bind.
     */
    private final boolean isVertical;
    private RecyclerView recyclerView;

    private Function0<Boolean> isReady;

    public final class ShopHolder extends Holder {
        /**
         * Tracks whether the press highlight is showing, so each press starts the highlight and
         * unhighlight animations only once.
         */
        private boolean isPressed;
        private final TextView productDesc;
        private final ImageView productImage;
        private final TextView productPrice;
        private final TextView productTitle;
        private final CardView shopCard;

        public ShopHolder(View itemView) {
            super(itemView);

            shopCard = (CardView) itemView.findViewById(R.id.shopCard);
            productTitle = (TextView) itemView.findViewById(R.id.productTitle);
            productImage = (ImageView) itemView.findViewById(R.id.productImage);
            productDesc = (TextView) itemView.findViewById(R.id.productDesc);
            productPrice = (TextView) itemView.findViewById(R.id.productPrice);
        }

        /**
         * Highlights on ACTION_DOWN and unhighlights on UP, CANCEL or MOVE. For example, DOWN then
         * MOVE removes the highlight, and the later UP does nothing because isPressed is already
         * false. Returning false leaves the event unconsumed, so the view's own click handling
         * still runs.
         */
        public static boolean handleTouch(ShopHolder holder, View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!holder.isPressed) {
                    CardView cardView = (CardView) v.findViewById(R.id.shopCard);
                    if (cardView != null) {
                        cardView.startAnimation(PoliApp.Companion.getInstance().getHighlightAnim());
                    }
                    holder.isPressed = true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE) {
                if (holder.isPressed) {
                    CardView cardView2 = (CardView) v.findViewById(R.id.shopCard);
                    if (cardView2 != null) {
                        cardView2.startAnimation(PoliApp.Companion.getInstance().getUnhighlightAnim());
                    }
                    holder.isPressed = false;
                }
            }
            return false;
        }

        /**
         * Does nothing for a key already purchased, and shows a toast when offline. When the owned
         * season count equals the product's season count (3 of 3, or 0 of 0), it shows a
         * duplicate-purchase alert. Otherwise, for example with 2 of 3 owned, it opens the
         * parental gate for the key.
         */
        public static void onProductClicked(ShopProduct shopProduct, Context context, ShopListAdapter adapter, View it) {
            Purchased.Companion companion = Purchased.Companion;
            if (companion.isPurchasedProduct(shopProduct.getProductKey())) {
                return;
            }
            if (!PoliApp.Companion.hasNetwork()) {
                Toast.makeText(context, I18N.Companion.getStrings().get("error_network_not_available"), Toast.LENGTH_SHORT).show();
            } else if (companion.getOwnedSeasonList(shopProduct.getProductKey()).size() == shopProduct.getSeasons().size()) {
                Activity activity = adapter.activity;
                String message = I18N.Companion.getStrings().get("purchase_duplicate_cancel");
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage(message);
                addOkButton(alert);
                alert.show();
            } else {
                ParentalGate.Companion.open(context, shopProduct.getProductKey());
            }
        }

        // adds an OK button that only closes the dialog
        private static Unit addOkButton(AlertDialog.Builder alert) {
            alert.setPositiveButton(android.R.string.ok, (it, which) -> onDialogIgnored(it));
            return Unit.INSTANCE;
        }

        /**
         * Body of the OK listener; it does nothing, so a positive click just lets the dialog
         * dismiss itself.
         */
        public static Unit onDialogIgnored(DialogInterface it) {
            return Unit.INSTANCE;
        }

        @SuppressLint("ClickableViewAccessibility")
        public final void bind(ShopProduct shopProduct, Context context) {
            // Horizontal lists fix the card at 300 dp converted to pixels; vertical lists keep the
            // layout's width.
            if (!isVertical) {
                shopCard.getLayoutParams().width = DisplayUtils.Companion.dpToPx(300);
                shopCard.requestLayout();
            }

            TextView textView = productTitle;
            if (textView != null) {
                // Title and description hold I18N keys, which are resolved against the current
                // strings.
                textView.setText(I18N.Companion.getStrings().get(shopProduct.getTitle()));
            }
            TextView textView2 = productDesc;
            if (textView2 != null) {
                textView2.setText(I18N.Companion.getStrings().get(shopProduct.getDesc()));
            }
            // When billing details are loaded, an owned product shows the purchased label. Any
            // other product shows the one-time offer's formatted price, or no text when there is
            // no one-time offer.
            ProductDetails productData = shopProduct.getProductData();
            if (productData != null) {
                if (Purchased.Companion.isPurchasedProduct(shopProduct.getProductKey())) {
                    TextView textView3 = productPrice;
                    if (textView3 != null) {
                        TextBinder.bindText(I18N.Companion, "purchased", textView3);
                    }
                } else {
                    TextView textView4 = productPrice;
                    if (textView4 != null) {
                        ProductDetails.OneTimePurchaseOfferDetails price = productData.getOneTimePurchaseOfferDetails();
                        textView4.setText(price != null ? price.getFormattedPrice() : null);
                    }
                }
            } else if (Purchased.Companion.getList().contains(shopProduct.getProductKey())) {
                TextView textView5 = productPrice;
                if (textView5 != null) {
                    TextBinder.bindText(I18N.Companion, "purchased", textView5);
                }
            }

            ImageView imageView = productImage;
            if (imageView != null) {
                // Clips the image to the view's outline.
                imageView.setClipToOutline(true);
                // A value starting with http or // loads remotely with DiskCacheStrategy.DATA,
                // which caches the fetched source data. Any other value is taken as a drawable
                // name in this package and loaded center-cropped.
                if (shopProduct.getImageUrl().startsWith("http") || shopProduct.getImageUrl().startsWith("//")) {
                    GlideApp.with(context).load(shopProduct.getImageUrl()).diskCacheStrategy(DiskCacheStrategy.DATA).into(imageView);
                } else {
                    // getIdentifier returns 0 when no drawable has this name.
                    int identifier = context.getResources().getIdentifier(shopProduct.getImageUrl(), "drawable", context.getPackageName());

                    GlideApp.with(context).load(identifier).centerCrop().into(imageView);
                }
            }

            View itemView = this.itemView;
            // Both listeners are set again on every bind, replacing those left from the product
            // this recycled holder showed before.
            itemView.setOnClickListener(new VideoClickDispatcher(shopProduct, context, ShopListAdapter.this, 1));

            View itemView2 = this.itemView;
            itemView2.setOnTouchListener(new DispatchingTouchListener(0, this));
        }
    }

    // Kotlin default-arguments constructor: bit 8 of mask means isVertical defaults to true
    public ShopListAdapter(Context context, Activity activity, List productList, boolean isVertical, Function0<Boolean> isReady, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // For example, a mask of 8 makes isVertical true whatever value was passed; a mask without
        // that bit keeps the passed value.
        this(context, activity, productList, (mask & 8) != 0 ? true : isVertical, isReady);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Common base for both card holders, so onCreateViewHolder and the typed onBindViewHolder can
     * handle either one.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public final class EmptyShopHolder extends Holder {
        private final TextView productDesc;
        private final CardView shopCard;

        public EmptyShopHolder(View itemView) {
            super(itemView);

            productDesc = (TextView) itemView.findViewById(R.id.productDesc);
            shopCard = (CardView) itemView.findViewById(R.id.emptyShopCard);
        }

        /**
         * Offline, it shows an alert whose positive button (-1) has white (-1) text. Online, it
         * asks the network service for shop info only while isReady.invoke() is false, so once ready a
         * click does nothing.
         */
        public static void onEmptyCardClicked(Context context, ShopListAdapter adapter, View it) {
            if (!PoliApp.Companion.hasNetwork()) {
                String message = I18N.Companion.getStrings().get("error_network_not_available");
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage(message);
                addOkButton(alert);
                TextView button = alert.show().getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(-1);
                    return;
                }
                return;
            }
            if (!adapter.isReady.invoke()) {
                PoliApp.Companion.getNetworkService().updateShopInfo();
            }
        }

        // adds an OK button that only closes the dialog
        private static Unit addOkButton(AlertDialog.Builder alert) {
            alert.setPositiveButton(android.R.string.ok, (it, which) -> onDialogIgnored(it));
            return Unit.INSTANCE;
        }

        public static Unit onDialogIgnored(DialogInterface it) {
            return Unit.INSTANCE;
        }

        public final void bind(Context context) {
            if (!isVertical) {
                shopCard.getLayoutParams().width = DisplayUtils.Companion.dpToPx(300);
                shopCard.requestLayout();
            }
            // When ready, this card is bound only for an empty list, so it says the list is empty.
            // When not ready, it shows the shop message online and the network error offline.
            if (isReady.invoke()) {
                TextBinder.bindText(I18N.Companion, "empty_list", productDesc);
            } else if (PoliApp.Companion.hasNetwork()) {
                TextBinder.bindText(I18N.Companion, "empty_shop_message", productDesc);
            } else {
                TextBinder.bindText(I18N.Companion, "error_network_not_available", productDesc);
            }
            // Set on every bind, replacing any listener left from an earlier bind of this holder.
            shopCard.setOnClickListener(new PurchaseClickListener(context, 3, ShopListAdapter.this));
        }
    }

    /**
     * Keeps the list reference as given. isReady is invoked afresh on every count, type and bind
     * call rather than cached.
     */
    public ShopListAdapter(Context context, Activity activity, List<String> productList, boolean isVertical, Function0<Boolean> isReady) {
        this.context = context;
        this.activity = activity;
        this.productList = productList;
        this.isVertical = isVertical;
        this.isReady = isReady;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps the RecyclerView this adapter was last attached to.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        // Never below 1, so an empty list still shows the info card; until ready, that card alone.
        return this.isReady.invoke() ? Math.max(1, this.productList.size()) : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A product card needs ready and a non-empty list. Not ready gives 1 item of TYPE_INFO;
        // ready with 0 keys also gives 1 TYPE_INFO item; ready with 3 keys gives positions 0 to 2,
        // all TYPE_PRODUCT.
        return (this.isReady.invoke() && (!this.productList.isEmpty() || position != 0)) ? TYPE_PRODUCT : TYPE_INFO;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a Holder, so the cast holds for its own views.
        onBindViewHolder((Holder) holder, position);
    }

    public void onBindViewHolder(Holder shopHolder, int position) {
        EmptyShopHolder emptyShopHolder = null;
        // Same test as getItemViewType uses for the info card. If isReady changes between the type
        // lookup and the bind, the holder's class does not match and nothing is bound.
        if (!this.isReady.invoke() || (this.productList.isEmpty() && position == 0)) {
            if (shopHolder instanceof EmptyShopHolder) {
                emptyShopHolder = (EmptyShopHolder) shopHolder;
            }
            if (emptyShopHolder != null) {
                emptyShopHolder.bind(this.context);
                return;
            }
            return;
        }
        ShopHolder shopHolder2 = shopHolder instanceof ShopHolder ? (ShopHolder) shopHolder : null;
        if (shopHolder2 != null) {
            // The key is looked up in Shop at bind time; a key the shop does not know leaves the
            // card unbound.
            ShopProduct shopProduct = Shop.Companion.getInstance().get(this.productList.get(position));
            if (shopProduct == null) {
                return;
            }
            shopHolder2.bind(shopProduct, this.context);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 is TYPE_INFO; every other view type gets a product card.
        if (viewType == 0) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.empty_shop_card, parent, false);
            return new EmptyShopHolder(view);
        }
        View view2 = LayoutInflater.from(this.context).inflate(R.layout.shop_card, parent, false);
        return new ShopHolder(view2);
    }
}
