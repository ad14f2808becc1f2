package josf.util;

import josf.storage.workspace.ProjectModel;

import org.junit.Test;

import java.nio.file.Files;

import static org.junit.Assert.*;

public class ObjectMapperTest {

    @Test
    public void readsBackTheProjectModelItWrote() throws Exception {
        ProjectModel project = new ProjectModel();
        project.setName("Shop");
        project.setLocation(Files.createTempDirectory("project").toString());

        String json = ObjectMapper.getMapper().writeValueAsString(project);
        assertTrue(json.contains("\"protected\":false"));

        ProjectModel read = ObjectMapper.getMapper().readValue(json, ProjectModel.class);
        assertEquals(project.getId(), read.getId());
        assertEquals("Shop", read.getName());
        assertEquals(project.getLocation(), read.getLocation());
    }
}
