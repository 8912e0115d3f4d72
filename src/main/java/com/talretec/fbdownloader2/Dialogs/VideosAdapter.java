package com.talretec.fbdownloader2.Dialogs;

class VideosAdapter {
}
