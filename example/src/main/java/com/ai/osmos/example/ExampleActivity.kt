/*
 * Builds one ad view of each kind from hand-made ad models and stacks them in a scrolling column,
 * recording each view under its kind in shown so a test run can find it. onCreate reads the event
 * host URL first, because the shared BannerAdConfig and every media URL are derived from it. Every
 * view gets the same config and the same logging error callback, so all tracking goes to that one
 * host. The PIP view is the exception: it comes from a PipAdController and is recorded in shown
 * without being added to the column.
 */
package com.ai.osmos.example

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.CarouselAdView
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.ads.views.NativeAdVerticalView
import com.ai.osmos.ads.views.PDAAdVerticalView
import com.ai.osmos.internal.AdData
import com.ai.osmos.internal.AdError
import com.ai.osmos.internal.AdItem
import com.ai.osmos.internal.AdMedia
import com.ai.osmos.internal.AdMediaInfo
import com.ai.osmos.internal.AdPayload2
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.CarouselAd
import com.ai.osmos.internal.CarouselAdElement
import com.ai.osmos.internal.CarouselMetadata
import com.ai.osmos.internal.ImageAd
import com.ai.osmos.internal.NativeAdData
import com.ai.osmos.internal.PipAdController
import com.ai.osmos.internal.WorkManagerTracker
import com.ai.osmos.internal.create
import com.ai.osmos.utils.error.ErrorCallback

/**
 * The host app's part: it builds the config and the ad models and shows one ad of each kind. The
 * event host's URL comes in the intent extra "eventHost"; media are served under its /media/.
 */
class ExampleActivity : ComponentActivity() {
    /** Each ad kind and the view that shows it. */
    val shown = linkedMapOf<String, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws IllegalArgumentException when the activity is started without the extra, before
        // any view is built, since nothing below can work without the host.
        val host = requireNotNull(intent.getStringExtra("eventHost")) { "eventHost extra missing" }
        val config = BannerAdConfig(clientId = "example-client", eventTrackingHost = host)
        // Media are named after their kind or item id under this base; for example, item "item1"
        // loads $media/item1.png.
        val media = "$host/media"
        // Only logs the code and message. A view that fails reports here and then shows its
        // fallback, so nothing else is shown to the user.
        val errors = object : ErrorCallback {
            override fun onError(errorCode: String, errorMessage: String, error: AdError?) {
                Log.w("OsmosExample", "$errorCode: $errorMessage")
            }
        }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The column sits in a ScrollView so the stack of ads can be taller than the screen.
        setContentView(ScrollView(this).apply { addView(column) })
        // Records the view under kind and appends it at full width and its own height. Reusing a
        // kind would replace the map entry but still add a second view to the column.
        fun show(kind: String, view: View) {
            shown[kind] = view
            column.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Builds an AdItem whose image is $media/<id>.png. Note that AdMediaInfo takes height
        // before width, so the arguments are swapped here.
        fun item(id: String, crt: String, width: Int, height: Int) = AdItem(
            id, "Item $id", 0, "Title $id", null, "Ad", null, "https://shop.example/$id",
            AdMediaInfo("$media/$id.png", height, width, "image", "image/png", null), crt, "uclid-$id"
        )

        // A 320 x 50 dp banner built from an AdPayload2 under the "ad" key, the key the views look
        // their ad up by.
        show("banner", BannerAdView(
            this, mapOf("ad" to AdPayload2("osmos_sdk/image/v1/banner", "uclid-banner", "cli-banner", "$media/banner.png")),
            320, 50, errors, config
        ))
        // The load listener gets the loaded ad and its slot id, here "slot-1".
        show("native", NativeAdVerticalView(
            this, mapOf("ad" to NativeAdData("osmos_sdk/image/v1/native", "uclid-native", "cli-native", "$media/native.png", "slot-1")),
            300, 150, errors, config, onViewLoadListener = { ad, slotId -> Log.i("OsmosExample", "native ${ad.uclid} loaded in $slotId") }
        ))
        show("pda", PDAAdVerticalView(
            this, mapOf("ad" to AdPayload2("osmos_sdk/pda/v1/pda", "uclid-pda", "cli-pda", "$media/pda.png")),
            300, 100, errors, config
        ))
        // Two carousel cards, card1 and card2, each with its own image under the media base and
        // its own destination URL.
        val cards = listOf("card1", "card2").map { CarouselAdElement(AdMedia("$media/$it.png", 150, 100), "https://shop.example/$it") }
        // Each card is 150 x 100 dp, and a tap on a card is logged with the tapped ad's id.
        show("carousel", CarouselAdView(
            this, mapOf("ad" to CarouselAd("osmos_sdk/carousel/v1/carousel", "uclid-carousel", cards, CarouselMetadata("cli-carousel"))),
            150, 100, errors, config, labelText = "Ad",
            itemClickedListener = { Log.i("OsmosExample", "carousel card ${it.id} clicked") }
        ))
        // Two items share one view, each built by item() with a 150 x 100 image.
        show("multi-ad carousel", MultiAdCarouselView(
            this, mapOf("ad" to listOf(item("item1", "osmos_sdk/image/v1/item1", 150, 100), item("item2", "osmos_sdk/image/v1/item2", 150, 100))),
            150, 100, 8, 0, "cli-multi", 1, errors, config
        ))
        val composeAd = ImageAd(
            "compose", "Compose", 0, null, null, null, null,
            AdMediaInfo("$media/compose.png", 100, 320, "image", "image/png", null), "https://shop.example/compose",
            "osmos_sdk/image/v1/compose", "uclid-compose"
        )
        // The compose banner is hosted in a ComposeView so it can sit in the same View column. Its
        // content calls the internal composable BannerAdView by its full name, because the simple
        // name is taken by the imported view class.
        show("compose banner", ComposeView(this).apply {
            setContent {
                com.ai.osmos.internal.BannerAdView(
                    this@ExampleActivity, mapOf("ad" to composeAd), 320, 100, "Compose banner", 14, errors,
                    null, null, null, config
                )
            }
        })
        // An interstitial built from a 300 x 250 item, with the error callback and config passed
        // by name.
        show("interstitial", InterstitialAdView(
            this, mapOf("ad" to item("interstitial", "osmos_sdk/image/v1/interstitial", 300, 250)),
            300, 250, null, null, "cli-interstitial", 1, errorCallback = errors, config = config
        ))
        // A video ad (mp4) for the PIP player, with eventId 7.
        val pipAd = AdData(
            "pip", "PIP", 0, "PIP video", null, "Ad", null,
            AdMediaInfo("$media/pip.mp4", 135, 240, "video", "video/mp4", null), null, "https://shop.example/pip",
            uclid = "uclid-pip", eventId = 7
        )
        // The PIP controller gets its own tracker, built from the same config and tied to the
        // activity's lifecycleScope rather than to a view's scope.
        val pip = PipAdController(lifecycleScope, WorkManagerTracker.create(applicationContext, lifecycleScope, config))
        pip.showPip(
            this, pipAd, "cli-pip", 240, 135, null, null, 0, false,
            onClicked = { Log.i("OsmosExample", "PIP clicked: $it") },
            onImpression = { ad, eventId -> Log.i("OsmosExample", "PIP impression ${ad.uclid}, event $eventId") },
            onFullscreenChange = null
        )
        // onCreate throws if pipView is still null once showPip has returned.
        shown["pip"] = requireNotNull(pip.pipView)
    }
}
