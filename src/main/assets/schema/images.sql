-- Image database "images.db": Base64 images by asset key.
CREATE TABLE w_images (asset_key TEXT, file TEXT, is_active INTEGER);
