-- Sample images for images.db (schema: src/main/assets/schema/images.sql): a 1x1 grey PNG.
INSERT INTO w_images VALUES ('icons/cafeteria.png', 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==', 1);
