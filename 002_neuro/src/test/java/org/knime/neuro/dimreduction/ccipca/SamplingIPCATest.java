/*
 * Feeds one 16-value ramp frame to SamplingIPCA three times, first updating the correlation scores
 * and then the model, and checks after each round that the probabilities still sum to 1.
 */
package org.knime.neuro.dimreduction.ccipca;

import static org.junit.Assert.assertEquals;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;

import org.junit.Test;

public class SamplingIPCATest {

    @Test
    public void correlationScoresStayProbabilities() {
        final SamplingIPCA ipca = new SamplingIPCA(1, 16);
        final DoubleMatrix1D frame = new DenseDoubleMatrix1D(16);
        for (int i = 0; i < 16; i++) {
            frame.setQuick(i, 1 + i);
        }
        for (int call = 0; call < 3; call++) {
            ipca.update_corr_scores(frame, 4, 4);
            // a sample size of 0 samples nothing, so no probability is marked NaN
            ipca.updateV(frame.copy(), call + 1, 0);
            // The sum is checked after every round, within 1e-9, so a drift that builds up over
            // the three calls would show.
            assertEquals(1, ipca.get_probabilities().zSum(), 1e-9);
        }
    }
}
