/*
 * Registers a Koin module on app start and provides an "image" data-binding adapter. The module
 * builds one Room database and one asset parser, and a repository that takes both. Two view models
 * are resolved from the same graph. The adapter loads a person's picture from the bundled assets
 * into an ImageView.
 */
package sp2eed.les6ion.detr8imenta

import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import androidx.room.Room
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import sp2eed.les6ion.detr8imenta.folder2.AppDatabase
import sp2eed.les6ion.detr8imenta.folder3.AssetParser
import sp2eed.les6ion.detr8imenta.folder3.Person
import sp2eed.les6ion.detr8imenta.folder4.PersonViewModel
import sp2eed.les6ion.detr8imenta.viewmodel.PeopleViewModel

@BindingAdapter("image")
fun setupPicture(view: ImageView, item: Person?) {
    item?.let {
        try {
            // Both caches are off, so each bind decodes the asset again. The catch covers only
            // errors thrown while building the request; load errors arrive in onLoadFailed.
            Glide.with(view.context)
                .asBitmap()
                .load(Uri.parse("file:///android_asset/grasshopper/${it.picture}"))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(object : CustomViewTarget<ImageView, Bitmap>(view) {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        view.setImageBitmap(resource)
                    }

                    // On a missing or undecodable asset the current image stays in place.
                    override fun onLoadFailed(errorDrawable: Drawable?) {}

                    override fun onResourceCleared(placeholder: Drawable?) {
                        view.setImageDrawable(placeholder) // a cleared bitmap goes back to Glide's pool
                    }
                })
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }
}

class BaseApplicationClass: Application() {
    override fun onCreate() {
        super.onCreate()

        startKoin {
            androidContext(this@BaseApplicationClass)
            modules(appModule)
        }

    }

    /**
     * Set during construction, so it is ready before onCreate passes it to startKoin, even though
     * it is declared below.
     */
    private val appModule = module {

        single {
            // On a schema version change without a migration, Room drops and rebuilds the tables,
            // losing stored selections.
            Room.databaseBuilder(
                androidContext(),
                AppDatabase::class.java,
                "databasebasedata")
                .fallbackToDestructiveMigration()
                .build()
        }

        single {
            AssetParser(
                context = androidContext()
            )
        }

        single {
            // Resolved by type from the singles above: the database, then the asset parser.
            PersonRepository(get(), get())
        }

        viewModel {
            PersonViewModel(get())
        }

        viewModel { PeopleViewModel(this@BaseApplicationClass, get()) }


    }

}
