/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package sp2eed.les6ion.detr8imenta.folder3

import androidx.core.content.FileProvider

class ModFileProvider : FileProvider()
