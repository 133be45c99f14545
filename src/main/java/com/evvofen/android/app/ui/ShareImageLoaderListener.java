/*
 * Handles a DataLoader image load for sharing the preview's current product. A loaded image
 * replaces the previous share bitmap held by ProductPreviewView and recycles it, is then shared,
 * and increments the pack or theme share counter. On a download or decode failure, it shares the
 * drawable cached under the same URL in iLoadedBitmaps, or shows a toast if there is none.
 */
package com.evvofen.android.app.ui;

import android.graphics.drawable.BitmapDrawable;

import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.DataLoader;
import com.evvofen.android.internal.utils.ToastCentered;

class ShareImageLoaderListener extends DataLoader.ImageLoaderListener {

    final ProductPreviewView productView;

    ShareImageLoaderListener(ProductPreviewView aProductView)
    {
        productView = aProductView;
    }

    @Override
    public void onImageLoaded(String aUrl, BitmapDrawable aDrawable) {
        // The old bitmap is recycled before the field is overwritten, so the view holds only one
        // share bitmap at a time.
        if (productView.iLoadedSharedBitmap != null) {
            if (!productView.iLoadedSharedBitmap.isRecycled()) {
                productView.iLoadedSharedBitmap.recycle();
                productView.iLoadedSharedBitmap = null;
            }
        }
        productView.iLoadedSharedBitmap = aDrawable.getBitmap();
        // The view's product is read at callback time, not when the load started.
        productView.shareProduct(productView.iProduct, productView.iLoadedSharedBitmap);

        if(productView.iProduct.isPack())
        {
            AppController.getInstance().getUserUsageData().onSharePack.setEventLabel(ThemeProvider.getShortId(productView.iProduct.productId));
            AppController.getInstance().getUserUsageData().onSharePack.append(1.0f);
        }
        else {
            AppController.getInstance().getUserUsageData().onShareTheme.setEventLabel(ThemeProvider.getShortId(productView.iProduct.productId));
            AppController.getInstance().getUserUsageData().onShareTheme.append(1.0f);
        }
    }

    @Override
    public void onDataLoadFailure(String aUrl, Throwable aException) {
        tryToShareWithLoadedImage(aUrl);
    }

    @Override
    public void onImageDecodeFailure(String aUrl) {
        tryToShareWithLoadedImage(aUrl);
    }

    private void tryToShareWithLoadedImage(String aUrl) {
        BitmapDrawable bitmap = productView.iLoadedBitmaps.get(aUrl);
        if (bitmap == null) {
            ToastCentered.makeText(productView.iContext, "Unable to retrieve image to share", 0).show();
        } else {
            productView.shareProduct(productView.iProduct, bitmap.getBitmap());
        }
    }
}
