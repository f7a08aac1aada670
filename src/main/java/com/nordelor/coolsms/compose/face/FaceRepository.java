package com.nordelor.coolsms.compose.face;

import com.nordelor.coolsms.emoji.EmojiRepository;
import com.nordelor.coolsms.ui.composemessage.SmilePanel;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the faces of one face tab as pages of icons, the same pages the face panel shows.
 */
public class FaceRepository {

    private static final FaceRepository INSTANCE = new FaceRepository();

    private FaceRepository() {
    }

    public static FaceRepository getInstance() {
        return INSTANCE;
    }

    /**
     * @param packageName the pack's package; only the app's own faces are loaded here
     * @param name the tab's classify id
     * @return one list of icons per page, or null when the tab is unknown
     */
    public List<List<DoodleIconModel>> loadStickers(String packageName, String name) {
        if (!EmojiPack.BUILT_IN_PACKAGE.equals(packageName) || name == null) {
            return null;
        }
        String type;
        if (EmojiRepository.getInstance().getGroup(name) != null) {
            type = SmilePanel.EMOJI_TAG;
        } else {
            FaceLoader.FacePages cached = FacePanelManager.getInstance().getPageInfo(name);
            type = cached != null && cached.pages != null ? null : SmilePanel.SYSSMILEY_TAG;
        }
        FaceLoader.FacePages facePages = type != null
                ? FaceLoader.getInstance().getFacePages(type, name)
                : FacePanelManager.getInstance().getPageInfo(name);
        if (facePages == null || facePages.pageCount <= 0) {
            return null;
        }
        List<List<DoodleIconModel>> result = new ArrayList<List<DoodleIconModel>>(facePages.pageCount);
        for (int page = 0; page < facePages.pageCount; page++) {
            int size = page == facePages.pageCount - 1 ? facePages.lastPageSize : facePages.pageSize;
            List<DoodleIconModel> icons = new ArrayList<DoodleIconModel>(size);
            for (int position = 0; position < size; position++) {
                DoodleIconModel icon;
                if (facePages.pages != null) {
                    int index = page * facePages.pageSize + position;
                    icon = index < facePages.pages.size() ? (DoodleIconModel) facePages.pages.get(index) : null;
                } else {
                    icon = FaceLoader.getInstance().getFaceIcon(type, name, page, position);
                }
                icons.add(icon);
            }
            result.add(icons);
        }
        return result;
    }
}
