/*
 * Runs the node. It reads the single input table into a matrix through ReadData, picks k pixels by
 * greedy rank-one deflation in FitPolygon and writes two image tables. Port 0 receives the k
 * component maps, one frame each. Port 1 receives one label image giving each pixel the 1-based
 * index of its strongest component, or 0. The k and refine values are saved, validated and loaded
 * through two settings models whose keys the dialog shares.
 */
package org.knime.neuro.dimreduction.convexcone;

import cern.colt.matrix.tdouble.DoubleMatrix2D;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.DataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.knip.base.data.img.ImgPlusCellFactory;
import org.knime.neuro.dimreduction.samplingpca.ReadData;

public class ConvexConeNodeModel<T extends RealType<T>> extends NodeModel {
    
    private static final NodeLogger logger = NodeLogger
            .getLogger(ConvexConeNodeModel.class);
    
	static final String CFGKEY_K = "k";

    static final int DEFAULT_K = 50;

    /**
     * Number of components to extract. The bound rejects values below 1 when settings load, and
     * execute also checks k against the pixel count.
     */
    private final SettingsModelIntegerBounded param_k =
		new SettingsModelIntegerBounded(CFGKEY_K, DEFAULT_K, 1, Integer.MAX_VALUE);
	
	static final String CFGKEY_REFINE = "REFINE";
	static final boolean DEFAULT_REFINE = true;
	/**
	 * When true, get_map zeroes loadings far from each vertex before labelling. Those zeroes also
	 * reach the component images on port 0.
	 */
	private final SettingsModelBoolean refine = new SettingsModelBoolean(CFGKEY_REFINE, DEFAULT_REFINE);

    protected ConvexConeNodeModel() {
        // One input table and two output tables.
        super(1, 2);
    }

	@SuppressWarnings("unchecked")	
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {

		@SuppressWarnings("rawtypes")
		ReadData<T> reader = new ReadData(inData[0]);
		System.out.println(reader.getWidth() + ", " + reader.getHeight() + ", " + reader.getFrames());
		DoubleMatrix2D matrix = reader.getMatrix();

		// Each of the k rounds picks a distinct pixel column, so k needs to be at least 1 (the
		// settings model's bound) and at most width*height.
		int k = param_k.getIntValue();
		if (k > reader.getWidth() * reader.getHeight()) {
			throw new InvalidSettingsException("k (" + k + ") exceeds the number of pixels ("
					+ reader.getWidth() * reader.getHeight() + ")");
		}
		// FitPolygon subtracts from its input in place, so a copy keeps the reader's matrix
		// unchanged. FitPolygon treats each column of the matrix it receives as one pixel.
		FitPolygon fp = new FitPolygon(matrix.viewDice().copy(), k, reader.getWidth(), reader.getHeight(), exec);
		List<Integer> vertices = fp.getVertices();
		System.out.println(vertices.toString());
		
		ImgPlusCellFactory imgCellFac = new ImgPlusCellFactory(exec);
		@SuppressWarnings("rawtypes")
		MatrixToImage<T> writer1 = new MatrixToImage(exec, fp.get_map(refine.getBooleanValue()), reader.getWidth(), reader.getHeight(), 1, imgCellFac);
		@SuppressWarnings("rawtypes")
		MatrixToMultipleImages<T> writer2 = new MatrixToMultipleImages<>(exec, fp.get_V().viewDice(), reader.getWidth(), 
				reader.getHeight(), k, imgCellFac);

		DataContainer container1 = writer1.getContainer();
		DataContainer container2 = writer2.getContainer();
		// Output order differs from construction order: the components go to port 0 and the label
		// map to port 1.
		return new BufferedDataTable[] { exec.createBufferedDataTable(container2.getTable(), exec), exec.createBufferedDataTable(container1.getTable(), exec) };
	}

    @Override
    protected void reset() {
    }

    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        

        // Both output specs are left null, so downstream nodes learn the columns only after
        // execute.
        return new DataTableSpec[2];
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        
        param_k.saveSettingsTo(settings);
		refine.saveSettingsTo(settings);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
            
        
        // KNIME calls this only after validateSettings has accepted the same settings, so no
        // further checks are made here.
        param_k.loadSettingsFrom(settings);
		refine.loadSettingsFrom(settings);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
            

        param_k.validateSettings(settings);
		refine.validateSettings(settings);
    }
    
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        

    }
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
       

    }

}
