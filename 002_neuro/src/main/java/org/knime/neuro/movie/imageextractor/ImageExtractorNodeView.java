package org.knime.neuro.movie.imageextractor;

import org.knime.core.node.NodeView;

/**
 * Node view of the "image-extractor" node.
 *
 */
public class ImageExtractorNodeView extends NodeView<ImageExtractorNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link ImageExtractorNodeModel})
     */
    protected ImageExtractorNodeView(final ImageExtractorNodeModel nodeModel) {
        super(nodeModel);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
        // Only checks that a model is present; nothing is drawn. The factory declares no views, so
        // this view is never created.
        ImageExtractorNodeModel nodeModel = 
            (ImageExtractorNodeModel)getNodeModel();
        assert nodeModel != null;
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen() {
    }

}
