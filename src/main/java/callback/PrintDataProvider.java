package callback;

import java.util.List;

/** The bytes of one print job, built on the connection's worker thread when the job runs. */
public interface PrintDataProvider {
    List<byte[]> getData();
}
