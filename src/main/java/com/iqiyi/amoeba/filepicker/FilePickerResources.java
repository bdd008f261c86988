/*
 * Gathers the picker's resource ids into nested holder classes: layouts, view ids, colors, arrays,
 * drawables and strings. Each constant is copied from its R field when its holder class is first
 * loaded. Code reads an id through the holder, for example FilePickerResources.Ids.tv_name, rather
 * than from R directly. Renaming or removing a resource means updating its line here too; a
 * reference to a missing R field will not compile.
 */
package com.iqiyi.amoeba.filepicker;

/**
 * The picker's resource ids under the names its files use: int aliases of R, grouped by kind.
 */
public final class FilePickerResources {
    /**
     * Layout ids used when inflating the picker's fragments and list rows.
     */
    public static final class Layouts {
        public static final int file_selector_item_file = R.layout.file_selector_item_file;
        public static final int file_selector_item_file_directory = R.layout.file_selector_item_file_directory;
        public static final int file_selector_item_no_more = R.layout.file_selector_item_no_more;
        public static final int file_selector_item_tab_file_directory = R.layout.file_selector_item_tab_file_directory;
        public static final int fragment_album_header = R.layout.fragment_album_header;
        public static final int fragment_apk = R.layout.fragment_apk;
        public static final int fragment_app_extern = R.layout.fragment_app_extern;
        public static final int fragment_file_selector = R.layout.fragment_file_selector;
        public static final int fragment_image = R.layout.fragment_image;
        public static final int fragment_image_folders = R.layout.fragment_image_folders;
        public static final int fragment_image_photo = R.layout.fragment_image_photo;
        public static final int fragment_list = R.layout.fragment_list;
        public static final int fragment_storage_item = R.layout.fragment_storage_item;
        public static final int grid_item = R.layout.grid_item;
        public static final int header = R.layout.header;
        public static final int item_app = R.layout.item_app;
        public static final int item_audio = R.layout.item_audio;
        public static final int item_recyclerview_folder = R.layout.item_recyclerview_folder;
        public static final int item_video = R.layout.item_video;
    }

    /**
     * View ids looked up inside those layouts; names such as recyler and gv stand exactly as the R
     * entries are spelled.
     */
    public static final class Ids {
        public static final int album_grid = R.id.album_grid;
        public static final int album_select = R.id.album_select;
        public static final int app_content = R.id.app_content;
        public static final int asset_grid = R.id.asset_grid;
        public static final int audio_artist = R.id.audio_artist;
        public static final int btn_album = R.id.btn_album;
        public static final int btn_app_installed = R.id.btn_app_installed;
        public static final int btn_app_uninstall = R.id.btn_app_uninstall;
        public static final int btn_photo = R.id.btn_photo;
        public static final int cb_check = R.id.cb_check;
        public static final int empty_view = R.id.empty_view;
        public static final int file_type_title = R.id.file_type_title;
        public static final int files_num = R.id.files_num;
        public static final int grid_item = R.id.grid_item;
        public static final int gv = R.id.gv;
        public static final int header = R.id.header;
        public static final int ic_icon = R.id.ic_icon;
        public static final int image_content = R.id.image_content;
        public static final int image_vertical_line = R.id.image_vertical_line;
        public static final int iv_arrow = R.id.iv_arrow;
        public static final int iv_head_select = R.id.iv_head_select;
        public static final int iv_item_imageCover = R.id.iv_item_imageCover;
        public static final int iv_select = R.id.iv_select;
        public static final int iv_shortcut = R.id.iv_shortcut;
        public static final int pb = R.id.pb;
        public static final int recyler = R.id.recyler;
        public static final int rv_main_imageFolders = R.id.rv_main_imageFolders;
        public static final int tab_layout = R.id.tab_layout;
        public static final int tv_duration = R.id.tv_duration;
        public static final int tv_filename = R.id.tv_filename;
        public static final int tv_filesize = R.id.tv_filesize;
        public static final int tv_item_folderName = R.id.tv_item_folderName;
        public static final int tv_item_imageSize = R.id.tv_item_imageSize;
        public static final int tv_name = R.id.tv_name;
        public static final int tv_size = R.id.tv_size;
        public static final int tv_version = R.id.tv_version;
        public static final int view_pager = R.id.view_pager;
    }

    /**
     * Only the two colors the picker reads in code.
     */
    public static final class Colors {
        public static final int black = R.color.black;
        public static final int blue = R.color.blue;
    }

    /**
     * A single array resource id.
     */
    public static final class Arrays {
        public static final int array_res = R.array.array_res;
    }

    /**
     * Drawable ids for folder and storage icons and a placeholder picture.
     */
    public static final class Drawables {
        public static final int friends_sends_pictures_no = R.drawable.friends_sends_pictures_no;
        public static final int ic_item_folder = R.drawable.ic_item_folder;
        public static final int ic_root_storage = R.drawable.ic_root_storage;
    }

    /**
     * Its only entry points into R.drawable, so that resource must live among the drawables.
     */
    public static final class Mipmaps {
        public static final int icon_no = R.drawable.icon_no;
    }

    /**
     * This entry also resolves to R.drawable.
     */
    public static final class Icons {
        public static final int icon_mp4 = R.drawable.icon_mp4;
    }

    /**
     * The holder class is named in lower case, unlike the other groups, so callers write
     * FilePickerResources.string.
     */
    public static final class string {
        public static final int app_installed = R.string.app_installed;
        public static final int app_uninstall = R.string.app_uninstall;
        public static final int file_picker_documents = R.string.file_picker_documents;
        public static final int file_picker_e_book = R.string.file_picker_e_book;
        public static final int file_picker_file = R.string.file_picker_file;
        public static final int file_picker_local_storage = R.string.file_picker_local_storage;
        public static final int file_picker_other = R.string.file_picker_other;
        public static final int file_picker_zip = R.string.file_picker_zip;
        public static final int image_num = R.string.image_num;
        public static final int singer_unknown = R.string.singer_unknown;
        public static final int tip_permission_denied_and_not_get_file_info_list = R.string.tip_permission_denied_and_not_get_file_info_list;
    }
}
